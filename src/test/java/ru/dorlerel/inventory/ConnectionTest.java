package ru.dorlerel.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    static void settings(MainActivity activity, String address, String login, String password) {
        Host.click(activity, "Настройки подключения");
        Host.type(activity, "HTTP- или HTTPS-адрес", address);
        Host.type(activity, "Логин", login);
        Host.type(activity, "Пароль", password);
        Host.button(activity, AlertDialog.BUTTON_POSITIVE);
    }

    @Test public void savesConnectionWithEncryptedPassword() {
        MainActivity activity = Host.start();
        settings(activity, "http://192.0.2.1/base", "Кладовщик", "секрет");
        View screen = activity.getWindow().getDecorView();
        assertTrue(Host.shows(screen, "http://192.0.2.1/base"));
        assertTrue(Host.shows(screen, "Пользователь: Кладовщик"));
        String stored = activity.getSharedPreferences("connection", Context.MODE_PRIVATE).getString("password", "");
        assertTrue(stored.startsWith("v1:"));
        assertFalse(stored.contains("секрет"));

        Host.click(activity, "Настройки подключения");
        assertEquals("секрет", Host.field(activity, "Пароль").getText().toString());
        Host.type(activity, "Пароль", "");
        Host.button(activity, AlertDialog.BUTTON_POSITIVE);
        assertFalse(activity.getSharedPreferences("connection", Context.MODE_PRIVATE).contains("password"));
        // Without a password, logging in asks for the settings again.
        Host.click(activity, "Войти в базу");
        assertTrue(Host.dialog().isShowing());
        assertEquals("", Host.field(activity, "Пароль").getText().toString());
    }

    @Test public void refusesBadAddressAndLoginOnTheirFields() {
        MainActivity activity = Host.start();
        settings(activity, "http://192.0.2.1/base?user=x", "Кладовщик", "секрет");
        assertNotNull(Host.field(activity, "HTTP- или HTTPS-адрес").getError());
        Host.type(activity, "HTTP- или HTTPS-адрес", "http://192.0.2.1/base");
        Host.type(activity, "Логин", "a:b");
        Host.button(activity, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Введите логин без двоеточия", Host.field(activity, "Логин").getError().toString());
        assertFalse(activity.getSharedPreferences("connection", Context.MODE_PRIVATE).contains("url"));
    }

    @Test public void licenceStaysInFreeModeWithoutLicenceServer() {
        MainActivity activity = Host.start();
        Host.menu(activity, "Лицензия");
        Host.click(activity, "Активировать код");
        assertEquals("Введите код", Host.field(activity, "Код лицензии").getError().toString());
        Host.type(activity, "Код лицензии", "ABCD-1234");
        for (String action : new String[] {"Активировать код", "Активировать демо", "Обновить статус"}) {
            if (!action.startsWith("Активировать код")) Host.menu(activity, "Лицензия");
            else Host.type(activity, "Код лицензии", "ABCD-1234");
            Host.click(activity, action);
            assertTrue(action, Host.shows(Host.top(activity), "Не удалось выполнить операцию"));
            Host.button(activity, AlertDialog.BUTTON_POSITIVE);
        }
        Host.menu(activity, "Лицензия");
        assertTrue(Host.shows(Host.top(activity), "Бесплатный режим · осталось действий за запуск: 5"));
    }
}
