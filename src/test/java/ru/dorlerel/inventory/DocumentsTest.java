package ru.dorlerel.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.view.View;

import java.time.LocalDate;

import onec.OneCServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    private final OneCServer server = Host.server();

    @After public void stop() { server.stop(); }

    static long count(View root, String prefix) { return Host.texts(root).stream().filter(text -> text.startsWith(prefix)).count(); }

    @Test public void loginRefusesWrongPasswordAndOpensTheMonthsDocuments() throws Exception {
        MainActivity activity = Host.start();
        Host.login(activity, server, "Кладовщик", "12345");
        assertTrue(Host.shows(Host.top(activity), AccessMessages.denied(401, false, "Идентификация пользователя не выполнена")));
        Host.button(activity, AlertDialog.BUTTON_POSITIVE);
        Host.login(activity, server, "Аудитор", "0000");
        assertTrue(Host.shows(Host.top(activity), "Доступ запрещён в 1С (HTTP 403)"));
        Host.button(activity, AlertDialog.BUTTON_POSITIVE);

        Host.login(activity, server, "Кладовщик", "1234");
        View screen = activity.getWindow().getDecorView();
        assertTrue(Host.shows(screen, "Документы"));
        assertTrue(Host.shows(screen, "Документов: 3"));
        // A login typed with spaces around it is sent as trimmed, as it is checked.
        assertEquals(2, new Api(server.endpoint(), " Кладовщик ", "1234").warehouses().length());
    }

    @Test public void listShowsCardsOfAllowedWarehousesForThePeriod() {
        MainActivity activity = Host.start();
        Host.login(activity, server, "Кладовщик", "1234");
        View screen = activity.getWindow().getDecorView();
        LocalDate today = LocalDate.now();
        String shown = String.format("%02d.%02d.%d", today.getDayOfMonth(), today.getMonthValue(), today.getYear());
        assertTrue(Host.shows(screen, "№ 0000-000001"));
        assertTrue(Host.shows(screen, "Основной склад"));
        assertTrue(Host.shows(screen, "Магазин на Ленина"));
        assertEquals(3, count(screen, shown));
        assertEquals(1, count(screen, "Проведён"));
        assertFalse(Host.shows(screen, "0000-000003"));
        assertFalse(Host.shows(screen, "0000-000004"));
        assertFalse(Host.shows(screen, "0000-000006"));

        Host.click(activity, "С ");
        LocalDate earlier = today.minusDays(60);
        DatePickerDialog picker = (DatePickerDialog) Host.dialog();
        picker.updateDate(earlier.getYear(), earlier.getMonthValue() - 1, earlier.getDayOfMonth());
        Host.button(activity, DatePickerDialog.BUTTON_POSITIVE);
        screen = activity.getWindow().getDecorView();
        assertTrue(Host.shows(screen, "Документов: 4"));
        assertTrue(Host.shows(screen, "№ 0000-000006"));
        assertFalse(Host.shows(screen, "0000-000004"));
    }

    @Test public void openPagesRefreshesAndReturns() {
        MainActivity activity = Host.open(server, "0000-000005");
        View screen = activity.getWindow().getDecorView();
        assertTrue(Host.shows(screen, "№ 0000-000005"));
        assertTrue(Host.shows(screen, "Склад · Основной склад"));
        assertTrue(Host.shows(screen, "Позиций 45"));
        assertTrue(Host.shows(screen, "План 45"));
        assertTrue(Host.shows(screen, "Факт 0"));
        assertEquals(40, count(screen, "ПОЗИЦИЯ "));
        // A found row past the first page opens its page; "previous" goes back.
        SearchTest.find(activity, "4607000000458");
        assertTrue(Host.shows(screen, "Сохранено · +1"));
        assertEquals(5, count(screen, "ПОЗИЦИЯ "));
        Host.click(activity, "Показать предыдущие строки");
        assertEquals(40, count(screen, "ПОЗИЦИЯ "));
        Host.click(activity, "Показать ещё · 40 из 45");
        assertEquals(45, count(screen, "ПОЗИЦИЯ "));

        Host.click(activity, "Обновить");
        screen = activity.getWindow().getDecorView();
        assertTrue(Host.shows(screen, "Данные обновлены"));
        assertEquals(45, count(screen, "ПОЗИЦИЯ "));

        Host.click(activity, "К списку");
        assertTrue(Host.shows(activity.getWindow().getDecorView(), "Документов: 3"));
        Host.menu(activity, "Выйти из базы");
        assertTrue(Host.shows(activity.getWindow().getDecorView(), "Войти в базу"));
        assertFalse(Host.shows(activity.getWindow().getDecorView(), "Обновить"));
    }
}
