/*
 * Launches MainActivity with no saved base and checks that the login button and the prompt to add
 * a 1C base are shown.
 */
package ru.dorlerel.inventory;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void launcherShowsLoginScreen() {
        MainActivity activity = Host.start();
        assertTrue(Host.shows(activity.getWindow().getDecorView(), "Войти в базу"));
        assertTrue(Host.shows(activity.getWindow().getDecorView(), "Добавьте вашу базу 1С"));
    }
}
