package ru.dorlerel.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Spinner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import onec.OneCServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class EditTest {
    private final OneCServer server = Host.server();

    @After public void stop() { server.stop(); }

    static List<String> items(Spinner spinner) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) result.add(spinner.getAdapter().getItem(i).toString());
        return result;
    }

    @Test public void newInventoryOffersAllowedWarehousesAndOpensTheCreatedDocument() {
        MainActivity activity = Host.start();
        Host.login(activity, server, "Кладовщик", "1234");
        Host.click(activity, "＋  Новая инвентаризация");
        List<Spinner> spinners = new ArrayList<>();
        for (View view : Host.views(Host.top(activity))) if (view instanceof Spinner) spinners.add((Spinner) view);
        assertEquals(List.of("Основной склад", "Магазин на Ленина"), items(spinners.get(0)));
        assertEquals(List.of("ИП Петров", "ООО Ромашка"), items(spinners.get(1)));
        spinners.get(0).setSelection(1);
        Host.button(activity, AlertDialog.BUTTON_POSITIVE);
        View screen = activity.getWindow().getDecorView();
        assertTrue(Host.shows(screen, "№ 0000-000007"));
        assertTrue(Host.shows(screen, "Склад · Магазин на Ленина"));
        assertTrue(Host.shows(screen, "Документ пуст."));
    }

    @Test public void fillByStockSetsPlanAddsMissingProductsAndKeepsFacts() {
        MainActivity activity = Host.open(server, "0000-000001");
        Host.menu(activity, "Заполнить по остаткам");
        Host.button(activity, AlertDialog.BUTTON_POSITIVE);
        View screen = activity.getWindow().getDecorView();
        assertTrue(Host.shows(screen, "План обновлён по остаткам склада. Факт сохранён."));
        // 12 of Молоко, 4 + 6,5 of two batches, -3 of a negative balance; a zero sum is not added.
        assertTrue(Host.shows(screen, "Позиций 7"));
        assertTrue(Host.shows(screen, "План 19,5"));
        assertTrue(Host.shows(screen, "Факт 11"));
        assertTrue(Host.shows(screen, "Разница +3"));
        assertTrue(Host.shows(screen, "Разница -10,5"));

        Host.click(activity, "К списку");
        Host.click(activity, "Открыть документ 0000-000002");
        Host.click(activity, "Меню");
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) assertFalse(popup.getMenu().getItem(i).getTitle().toString().startsWith("Заполнить"));
    }

    static void enterFact(MainActivity activity, String value) {
        Host.click(activity, "Ввести фактическое количество");
        Host.type(activity, "Фактическое количество", value);
        Host.button(activity, AlertDialog.BUTTON_POSITIVE);
    }

    static String entity(OneCServer server, String key) { return server.endpoint() + "/odata/standard.odata/" + Api.DOC + "(guid%27" + key + "%27)"; }

    static HttpURLConnection connect(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("Кладовщик:1234".getBytes(StandardCharsets.UTF_8)));
        return connection;
    }

    /** The document as the server holds it. */
    static JSONObject read(OneCServer server, String key) throws Exception {
        return new JSONObject(new String(connect(entity(server, key)).getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Another 1C user saves the document: the same OData PATCH with its current ETag. */
    static void changeOnServer(OneCServer server, String key) throws Exception {
        HttpURLConnection read = connect(entity(server, key));
        JSONObject document = new JSONObject(new String(read.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        HttpURLConnection write = connect(entity(server, key));
        write.setRequestMethod("PATCH"); write.setDoOutput(true); write.setRequestProperty("If-Match", read.getHeaderField("ETag"));
        try (OutputStream output = write.getOutputStream()) {
            output.write(new JSONObject().put("Запасы", document.getJSONArray("Запасы")).toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, write.getResponseCode());
    }

    @Test public void factIsSavedAndAChangeMadeMeanwhileIsNotOverwritten() throws Exception {
        MainActivity activity = Host.open(server, "0000-000001");
        enterFact(activity, "1,2345");
        assertTrue(Host.dialog().isShowing());
        assertEquals("Введите число от 0 до 999999999999,999, не более трёх знаков после запятой.", Host.field(activity, "Фактическое количество").getError().toString());
        Host.type(activity, "Фактическое количество", "12");
        Host.button(activity, AlertDialog.BUTTON_POSITIVE);
        View screen = activity.getWindow().getDecorView();
        assertTrue(Host.shows(screen, "Разница +2"));
        assertTrue(Host.shows(screen, "Факт 20"));

        changeOnServer(server, "d0c00000-0000-4000-8000-000000000001");
        enterFact(activity, "8");
        assertTrue(Host.shows(Host.top(activity), "Документ изменён другим пользователем"));
    }

    @Test public void freeModeAllowsFiveChangesThenOpensLicence() {
        MainActivity activity = Host.open(server, "0000-000001");
        for (int change = 1; change <= 5; change++) enterFact(activity, String.valueOf(change));
        assertTrue(Host.shows(activity.getWindow().getDecorView(), "Факт 13"));
        enterFact(activity, "6");
        assertTrue(Host.shows(Host.top(activity), "Бесплатный режим · осталось действий за запуск: 0"));
        assertTrue(Host.shows(activity.getWindow().getDecorView(), "Факт 13"));
    }
}
