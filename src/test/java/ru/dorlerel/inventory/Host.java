/*
 * The host that a device would be, for tests: Android's own HTTP stack as the JVM's URL handler,
 * the Keystore stand-in, and the helpers that drive MainActivity as a user does (click, type,
 * read the screen and dialogs), waiting for the worker thread between steps.
 */
package ru.dorlerel.inventory;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.net.URL;
import java.nio.file.Paths;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import onec.OneCServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

final class Host {
    private static boolean installed;

    private Host() {}

    static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new keystore.AndroidKeyStoreProvider());
        if (installed) return;
        installed = true;
        // Once per JVM: a second factory throws, and one set in an earlier sandbox stays.
        try {
            URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new com.android.okhttp.HttpHandler()
                    : "https".equals(protocol) ? new com.android.okhttp.HttpsHandler() : null);
        } catch (Error alreadySet) { }
    }

    /** A fresh 1C stand-in with the seed data, on a free port. */
    static OneCServer server() {
        try { return new OneCServer(Paths.get("stubs/onec/seed.json"), 0); }
        catch (Exception error) { throw new AssertionError(error); }
    }

    /** Types the connection settings as a user would and logs in. */
    static void login(MainActivity activity, OneCServer server, String login, String password) {
        ConnectionTest.settings(activity, server.endpoint(), login, password);
        click(activity, "Войти в базу");
    }

    /** Logged in as the storekeeper, with that document open. */
    static MainActivity open(OneCServer server, String number) {
        MainActivity activity = start();
        login(activity, server, "Кладовщик", "1234");
        click(activity, "Открыть документ " + number);
        return activity;
    }

    static MainActivity start() {
        install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(activity);
        return activity;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the UI thread until the worker's job, if any, has handed its result back. */
    static void settle(MainActivity activity) {
        long end = System.currentTimeMillis() + 30000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (!activity.busy) return;
            try { Thread.sleep(5); } catch (InterruptedException error) { throw new AssertionError(error); }
        } while (System.currentTimeMillis() < end);
        fail("The worker did not finish");
    }

    /** The topmost showing dialog, else the activity's window. */
    static View top(MainActivity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    static List<View> views(View root) {
        List<View> result = new ArrayList<>(); result.add(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) result.addAll(views(((ViewGroup) root).getChildAt(i)));
        return result;
    }

    /** Texts and content descriptions of the shown views, in order. */
    static List<String> texts(View root) {
        List<String> result = new ArrayList<>();
        for (View view : views(root)) if (view.isShown()) {
            if (view instanceof TextView && !(view instanceof EditText)) result.add(((TextView) view).getText().toString());
            if (view.getContentDescription() != null) result.add(view.getContentDescription().toString());
        }
        return result;
    }

    static boolean shows(View root, String part) {
        for (String text : texts(root)) if (text.contains(part)) return true;
        return false;
    }

    /** The first shown view whose text or description starts with label. */
    static View find(View root, String label) {
        for (View view : views(root)) if (view.isShown()) {
            if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(label)) return view;
            if (view.getContentDescription() != null && view.getContentDescription().toString().startsWith(label)) return view;
        }
        throw new AssertionError("No \"" + label + "\" among " + texts(root));
    }

    static void click(MainActivity activity, String label) {
        View view = find(top(activity), label);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        settle(activity);
    }

    /** The field that input() placed right after its label. */
    static EditText field(MainActivity activity, String label) {
        View labelView = find(top(activity), label);
        ViewGroup parent = (ViewGroup) labelView.getParent();
        return (EditText) parent.getChildAt(parent.indexOfChild(labelView) + 1);
    }

    static void type(MainActivity activity, String label, String text) { field(activity, label).setText(text); }

    static AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    static void button(MainActivity activity, int which) { dialog().getButton(which).performClick(); settle(activity); }

    /** Opens menu ⋮ and picks an item as a tap would. */
    static void menu(MainActivity activity, String title) {
        click(activity, "Меню");
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++)
            if (popup.getMenu().getItem(i).getTitle().toString().equals(title)) {
                ((MenuBuilder) popup.getMenu()).performItemAction(popup.getMenu().getItem(i), 0);
                settle(activity);
                return;
            }
        throw new AssertionError("No menu item " + title);
    }
}
