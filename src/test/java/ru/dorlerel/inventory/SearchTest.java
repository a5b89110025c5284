package ru.dorlerel.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import java.time.Duration;

import onec.OneCServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Codes of a product already in document 0000-000001, one that is not, and one that several
     * products share.
     */
    static final String MILK = "4607000000014", FLOUR = "4607000000106", GUM = "4609990000012";
    private final OneCServer server = Host.server();

    @After public void stop() { server.stop(); }

    /**
     * Types into the field placed after the ПОИСК ТОВАРА label, then taps Найти and waits for the
     * worker.
     */
    static void find(MainActivity activity, String text) {
        Host.type(activity, "ПОИСК ТОВАРА", text);
        Host.click(activity, "Найти");
    }

    /** A HID scanner: one key down and up a character, then the terminator. */
    static void scan(MainActivity activity, String code, int terminator) {
        // KEYCODE_0 + digit − '0' maps each digit to its key code, so only digit strings can be
        // scanned this way.
        for (char digit : code.toCharArray()) key(activity, KeyEvent.KEYCODE_0 + digit - '0');
        // A terminator of 0 sends no final key, leaving the app to act on a pause alone.
        if (terminator != 0) key(activity, terminator);
        Host.settle(activity);
    }

    static void key(MainActivity activity, int code) {
        // Down and up share one timestamp, with repeat 0, no meta state and device id 1.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            activity.dispatchKeyEvent(new KeyEvent(now, now, action, code, 0, 0, 1, 0));
    }

    /**
     * The activity's window only, unlike Host.top, which prefers an open dialog.
     */
    static View screen(MainActivity activity) { return activity.getWindow().getDecorView(); }

    /** The rows of document 0000-000001 as the server holds them. */
    static JSONArray rowsOnServer(OneCServer server) throws Exception {
        return EditTest.read(server, "d0c00000-0000-4000-8000-000000000001").getJSONArray("Запасы");
    }

    /**
     * Four codes are accepted, each raising the shown fact by one, and the server's first row ends
     * at 7.
     */
    @Test public void typedScannedAndIdleCodesAddOne() throws Exception {
        MainActivity activity = Host.open(server, "0000-000001");
        find(activity, MILK);
        assertTrue(Host.shows(screen(activity), "Сохранено · +1"));
        assertTrue(Host.shows(screen(activity), "Факт 12"));
        scan(activity, MILK, KeyEvent.KEYCODE_ENTER);
        assertTrue(Host.shows(screen(activity), "Факт 13"));
        scan(activity, MILK, KeyEvent.KEYCODE_TAB);
        assertTrue(Host.shows(screen(activity), "Факт 14"));

        Host.menu(activity, "Bluetooth-сканер");
        ((CheckBox) Host.find(Host.top(activity), "Искать после паузы")).setChecked(true);
        Host.button(activity, AlertDialog.BUTTON_POSITIVE);
        // With no terminator nothing is searched at once, so the fact stays at 14.
        scan(activity, MILK, 0);
        assertTrue(Host.shows(screen(activity), "Факт 14"));
        // Advancing the main looper 600 ms lets the pause timer fire and submit the code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Host.settle(activity);
        assertTrue(Host.shows(screen(activity), "Факт 15"));
        assertEquals(7, rowsOnServer(server).getJSONObject(0).getInt("Количество"));
    }

    /**
     * FLOUR is not in the document, so a sixth row is added with plan 0 and fact 1 in the unit key
     * that row 5 shows.
     */
    @Test public void productNotInDocumentIsAddedWithItsBaseUnitOrChosen() throws Exception {
        MainActivity activity = Host.open(server, "0000-000001");
        find(activity, FLOUR);
        assertTrue(Host.shows(screen(activity), "Добавлен товар: Мука пшеничная 2 кг · план 0 · факт 1"));
        assertTrue(Host.shows(screen(activity), "Позиций 6"));
        JSONArray rows = rowsOnServer(server);
        assertEquals("9e000000-0000-4000-8000-000000000010", rows.getJSONObject(5).getString("Номенклатура_Key"));
        assertEquals("e1000000-0000-4000-8000-000000000001", rows.getJSONObject(5).getString("ЕдиницаИзмерения"));
        assertEquals(0, rows.getJSONObject(5).getInt("КоличествоУчет"));

        // GUM matches several products, so a choice dialog opens and item 1 is picked.
        find(activity, GUM);
        assertTrue(Host.shows(Host.top(activity), "Выберите товар · факт 1"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Host.settle(activity);
        assertTrue(Host.shows(screen(activity), "Добавлен товар: Жевательная резинка фруктовая"));
        assertTrue(Host.shows(screen(activity), "Позиций 7"));
    }

    /**
     * A name opens a dialog of matching rows; the typed 9 replaces the row's fact instead of
     * adding to it.
     */
    @Test public void typedNameOpensFoundRowsForEditing() throws Exception {
        MainActivity activity = Host.open(server, "0000-000001");
        find(activity, "кефир");
        assertTrue(Host.shows(Host.top(activity), "Найденные строки"));
        Host.type(activity, "Факт", "9");
        Host.button(activity, AlertDialog.BUTTON_POSITIVE);
        assertTrue(Host.shows(screen(activity), "Факт 15"));
        assertEquals(9, rowsOnServer(server).getJSONObject(1).getInt("Количество"));
    }

    /**
     * An unknown code shows a dialog; document 0000-000002 then refuses the edit and its fact
     * stays 18.
     */
    @Test public void unknownCodeSaysSoAndPostedDocumentIsNotChanged() {
        MainActivity activity = Host.open(server, "0000-000001");
        find(activity, "4600000000008");
        assertTrue(Host.shows(Host.top(activity), "Товар не найден"));
        assertTrue(Host.shows(Host.top(activity), "Товар по коду 4600000000008 не найден"));
        Host.button(activity, AlertDialog.BUTTON_POSITIVE);

        Host.click(activity, "К списку");
        Host.click(activity, "Открыть документ 0000-000002");
        find(activity, MILK);
        assertTrue(Host.shows(screen(activity), "Только просмотр. Факт не изменён."));
        assertTrue(Host.shows(screen(activity), "Факт 18"));
    }

    @Test public void weightedBarcodesAddTheirWeightByBaseBarcodeOrSku() throws Exception {
        MainActivity activity = Host.open(server, "0000-000001");
        Host.menu(activity, "Весовые штрихкоды");
        // 31 is outside 20–29, so the dialog stays open with an error on the field.
        Host.type(activity, "Весовые префиксы", "31");
        Host.button(activity, AlertDialog.BUTTON_POSITIVE);
        assertTrue(Host.field(activity, "Весовые префиксы").getError().toString().startsWith("Укажите двухзначные"));
        Host.type(activity, "Весовые префиксы", "22");
        Host.button(activity, AlertDialog.BUTTON_POSITIVE);

        // Prefix 22, item 12345, weight 01500 gives 1.5 shown as 1,5.
        find(activity, "2212345015009");
        assertTrue(Host.shows(screen(activity), "Добавлен товар: Сыр Российский весовой · план 0 · факт 1,5"));
        // 22|23456|00750|0 gives 0.75; this second added row sits at index 6 in kilograms.
        find(activity, "2223456007500");
        assertTrue(Host.shows(screen(activity), "Добавлен товар: Колбаса докторская весовая · план 0 · факт 0,75"));
        JSONArray rows = rowsOnServer(server);
        assertEquals("e1000000-0000-4000-8000-000000000002", rows.getJSONObject(6).getString("ЕдиницаИзмерения"));
        assertEquals(0.75, rows.getJSONObject(6).getDouble("Количество"), 0);

        // Only the check digit is wrong, so an error dialog is shown instead of a row.
        find(activity, "2212345015001");
        assertTrue(Host.shows(Host.top(activity), "Неверная контрольная цифра"));
    }

    /**
     * Turning HID off makes the field show the keyboard again, and a scanned code followed by a
     * pause no longer adds anything: the fact stays 11.
     */
    @Test public void scannerSettingsTurnHidOffAndOpenBluetooth() {
        MainActivity activity = Host.open(server, "0000-000001");
        Host.menu(activity, "Bluetooth-сканер");
        ((CheckBox) Host.find(Host.top(activity), "Принимать коды от HID-сканера")).setChecked(false);
        ((CheckBox) Host.find(Host.top(activity), "Искать после паузы")).setChecked(true);
        // The Bluetooth button starts the system settings activity while the dialog stays open for
        // its positive button.
        Host.click(activity, "Открыть Bluetooth в Android");
        assertEquals("android.settings.BLUETOOTH_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        Host.button(activity, AlertDialog.BUTTON_POSITIVE);
        // The field opens the on-screen keyboard again, and a scanner's code is no longer submitted.
        assertTrue(Host.field(activity, "ПОИСК ТОВАРА").getShowSoftInputOnFocus());
        scan(activity, MILK, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Host.settle(activity);
        assertTrue(Host.shows(screen(activity), "Факт 11"));
    }
}
