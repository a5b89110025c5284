/*
 * Runs the whole stock-count client in one activity: a login screen, a list of count documents
 * filtered by date range, and a document screen whose rows can be edited, searched and filled from
 * scans. Every server call goes through run(), which executes on a single worker thread and
 * applies the result on the UI thread; changes go through mutate(), which first checks the license
 * quota. The busy flag, document, rows and the rendered row window are shared by all screens.
 * screen() rebuilds the view tree and must run before anything is added to content or written to
 * status. Scanner input from a HID keyboard, the camera and typed search all converge on
 * submitScan() and then search().
 */
package ru.dorlerel.inventory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Job is the blocking work run on the worker thread. Done receives its result on the UI
     * thread, and any exception a Done throws is routed to error() together with the failure
     * callback.
     */
    interface Job<T> { T run() throws Exception; }
    interface Done<T> { void accept(T value) throws Exception; }

    /**
     * A single thread means server calls never overlap. The license refresh at startup uses its
     * own thread, so it neither waits behind nor blocks the worker and does not touch the busy
     * flag.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService licenseWorker = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so idle-scan timers and the row highlight reset run on the UI
     * thread. onDestroy clears everything posted to it.
     */
    final Handler scanHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds a code returned by the camera activity until the document screen is in front and free
     * to process it.
     */
    private final PendingCameraResult cameraResult = new PendingCameraResult();
    /**
     * Maps a row index to its card, but only for rows in the current rendered window. screen() and
     * showRowWindow() clear it, so a missing key means the row is not on screen.
     */
    private final Map<Integer, LinearLayout> rowViews = new HashMap<>();
    /**
     * True only between onResume and onPause. Scanning, auto-submit timers and camera processing
     * all check it.
     */
    private boolean foreground;
    /**
     * Count of dialogs opened through showDialog. While it is non-zero, scanner keystrokes are
     * left to the dialog and scans are refused.
     */
    private int scannerDialogs;
    /**
     * The single posted auto-submit runnable, or null. Every change to the search text cancels it
     * before posting a new one.
     */
    private Runnable pendingScan;
    private Api api;
    private LicenseClient licensing;
    /**
     * Null while the login or list screen is shown and set on the document screen. rows is that
     * document's "Запасы" array and is replaced together with it.
     */
    private JSONObject document;
    private JSONArray rows;
    private LinearLayout page;
    private LinearLayout content;
    private LinearLayout summaryView;
    private ScrollView documentScroll;
    private TextView status;
    private EditText scanInput;
    private Button moreRows, previousRows;
    private View menuAnchor;
    /**
     * The rendered rows are the half-open range [firstShownRow, shownRows). For example, after one
     * "show more" from the start of a 95-row document, the range is [0, 80).
     */
    private int shownRows, firstShownRow;
    /**
     * The list filter starts on the first day of the current month and ends today. dates() keeps
     * from no later than to.
     */
    private LocalDate from = LocalDate.now().withDayOfMonth(1), to = LocalDate.now();
    // Документ, для которого запущено сканирование камерой.
    private String cameraDocument;

    /**
     * elapsedRealtime of the last "finish the current operation" toast. submitScan shows another
     * one only after 1500 ms, so a burst of scanner keys gives a single notice.
     */
    private long scannerBusyNotice;


    private final int ink = Color.rgb(24, 43, 61), teal = Color.rgb(0, 116, 111), muted = Color.rgb(111, 126, 141), surface = Color.rgb(244, 247, 249), border = Color.rgb(225, 232, 237);
    /**
     * True while a run() job is in flight. Buttons, tool icons, back and scanning all ignore input
     * while it is set, so at most one job runs at a time.
     */
    boolean busy;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Resets only on a fresh launch. When the activity is recreated from saved state, for
        // example after rotation, the session count is kept.
        if (saved == null) LicenseSession.reset();
        licensing = new LicenseClient(this);
        // login() builds the first screen and creates status before any run() call can write to
        // it.
        login();
        // Failures are swallowed so startup never shows an error. mutate() asks for a refresh
        // again later if licensing still needs one.
        licenseWorker.execute(() -> { try { licensing.refresh(); } catch (Exception ignored) { } });
    }

    @Override protected void onResume() { super.onResume(); foreground = true; focusScanner(); }
    /**
     * A camera result arrives in onActivityResult before onResume sets foreground, so it is stored
     * there and taken here once the screen is live.
     */
    @Override protected void onPostResume() { super.onPostResume(); processCameraResult(); }
    @Override protected void onPause() { foreground = false; cancelScanTimer(); super.onPause(); }
    /**
     * Gaining window focus also means a dialog or the camera view has gone, so the scanner field
     * is refocused and any waiting camera code is tried.
     */
    @Override public void onWindowFocusChanged(boolean has) { super.onWindowFocusChanged(has); if (has) { focusScanner(); processCameraResult(); } }
    /**
     * Back does nothing while a job runs. On the document screen it returns to the list; on the
     * list or login screen it falls through to the default finish.
     */
    @Override public void onBackPressed() { if (busy) return; if (document != null) { document = null; loadDocuments(); } else super.onBackPressed(); }
    @Override protected void onDestroy() {
        cancelScanTimer();
        scanHandler.removeCallbacksAndMessages(null);
        // shutdownNow interrupts running jobs. run() callbacks check isDestroyed before touching
        // views, so a late result is dropped.
        worker.shutdownNow();
        licenseWorker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Runs job on the worker with a no-op failure callback.
     */
    private <T> void run(String message, Job<T> job, Done<T> done) { run(message, job, done, () -> {}); }
    private <T> void run(String message, Job<T> job, Done<T> done, Runnable failure) {
        // A call made while busy is dropped silently. Callers that must not lose work, such as
        // mutate re-entering after a refresh, call again only from a done callback, after busy is
        // cleared.
        if (busy) return;
        busy = true;
        status.setText(message);
        worker.execute(() -> {
            try {
                T value = job.run();
                // busy is cleared before done runs, so done may start another run(), as mutate and
                // the license dialogs do.
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    busy = false;
                    try { done.accept(value); }
                    catch (Exception ex) { failure.run(); error(ex); }
                    // Clearing busy may unblock a camera code that arrived during the job, so it
                    // is retried after every success.
                    processCameraResult();
                });
            } catch (Exception ex) {
                // A failing job clears busy, runs failure and reports the error, unless the
                // activity is already destroyed.
                runOnUiThread(() -> { if (!isDestroyed()) { busy = false; failure.run(); error(ex); } });
            }
        });
    }
    // Перед изменением при необходимости обновляется статус лицензии; без полного доступа расходуется одно изменение сессии.
    private <T> void mutate(String message, Job<T> job, Done<T> done) { mutate(message, job, done, () -> {}); }
    /**
     * Wraps a change in the license check. Without full access it spends one session change, and
     * only after the job returns normally.
     */
    private <T> void mutate(String message, Job<T> job, Done<T> done, Runnable failure) {
        if (busy) return;
        // When licensing needs a refresh, the refresh runs as its own job with errors ignored,
        // then mutate calls itself again from done, where busy is false. The second pass then sees
        // the refreshed status.
        if (licensing.needsRefresh()) {
            run("Обновляем статус лицензии…", () -> { try { licensing.refresh(); } catch (Exception ignored) { } return true;
            }, ignored -> mutate(message, job, done, failure));
            return;
        }
        // Read before the job starts, so a status change mid-job does not alter whether this
        // change is counted.
        boolean unlimited = licensing.fullAccess();
        // When no changes are left, the caller's failure callback restores its UI and the license
        // dialog opens instead of running the job.
        if (!unlimited && !LicenseSession.available()) { failure.run(); licenseSettings(); return; }
        // LicenseSession.completed() runs on the worker after job.run() returns. A job that throws
        // therefore spends nothing.
        run(message, () -> { T result = job.run(); if (!unlimited) LicenseSession.completed(); return result; }, done, failure);
    }

    private void openLicenseSite(String url) {
        // The link opens in an external browser. With no app to handle it, a dialog is shown
        // instead of a crash.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (ActivityNotFoundException ex) { showDialog(new AlertDialog.Builder(this)
                .setMessage("Установите браузер для открытия сайта ИнвентПро.").setPositiveButton("Понятно", null).create()); }
    }

    /**
     * Each action dismisses the dialog before its job, because a dialog left open counts in
     * scannerDialogs and blocks input. Activate and refresh reopen it on success so the new
     * description is shown.
     */
    private void licenseSettings() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(8), dp(20), dp(8));
        box.addView(text(licensing.description(), 16));
        box.addView(text("Без лицензии доступны пять успешных изменений за запуск приложения. Демо даёт полный доступ на семь дней один раз на телефон.", 14));
        EditText key = input(box, "Код лицензии", "", InputType.TYPE_CLASS_TEXT);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Лицензия").setView(box)
                .setNegativeButton("Закрыть", null).create();
        primary(box, "Активировать код", () -> {
            String code = key.getText().toString().trim();
            if (code.isEmpty()) { key.setError("Введите код"); return; }
            dialog.dismiss();
            // An empty code is rejected on the field and the dialog stays open.
            run("Активируем лицензию…", () -> { licensing.activate(code); return true; }, ignored -> licenseSettings());
        });
        button(box, "Активировать демо на 7 дней", () -> { dialog.dismiss();
            // beginDemo returns a string that is opened as a web address in the browser.
            run("Готовим демо-активацию…", licensing::beginDemo, this::openLicenseSite); });
        button(box, "Обновить статус", () -> { dialog.dismiss();
            run("Проверяем лицензию…", () -> { licensing.refresh(); return true; }, ignored -> licenseSettings()); });
        button(box, "Купить или продлить", () -> openLicenseSite(LicenseClient.CATALOG));
        // The box is wrapped in a scroll view after the buttons are added, so the long text and
        // all buttons stay reachable on short screens.
        ScrollView scroll = new ScrollView(this); scroll.addView(box); dialog.setView(scroll); showDialog(dialog);
    }

    /**
     * Shows the exception message, or the class's simple name when the message is null. The added
     * note warns that a failed create or save may already have reached the server, so the document
     * should be refreshed before retrying.
     */
    private void error(Exception ex) { status.setText("Операция не завершена"); showDialog(new AlertDialog.Builder(this)
            .setTitle("Не удалось выполнить операцию")
            .setMessage((ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage())
                    + "\n\nПри сбое создания или записи сначала обновите документ: сервер мог успеть сохранить данные.")
            .setPositiveButton("Понятно", null)
            .create()); }

    /**
     * Truncates toward zero. For example, 48 dp at density 2.75 gives 132 px.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density); }
    /**
     * "tnum" asks for tabular digits, so quantities in stacked cards line up in columns.
     */
    private TextView text(String value, int sp) { TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(ink); view.setFontFeatureSettings("tnum"); view.setPadding(0, dp(4), 0, dp(4)); return view; }
    private GradientDrawable background(int color, int radius, boolean stroke) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); if (stroke) drawable.setStroke(dp(1), border); return drawable; }
    private LinearLayout horizontal(LinearLayout parent) { LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); parent.addView(row, new LinearLayout.LayoutParams(-1, -2)); return row; }
    /**
     * Gives the view an equal share of the row width at a fixed 48 dp height, with 3 dp margins on
     * all sides.
     */
    private void weighted(View view) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(48), 1); p.setMargins(dp(3), dp(3), dp(3), dp(3)); view.setLayoutParams(p); }
    private TextView badge(String value, boolean green) { TextView view = text(value, 11); view.setTextColor(green ? teal : Color.rgb(151, 105, 29)); view.setPadding(dp(9), dp(4), dp(9), dp(4)); view.setBackground(background(green ? Color.rgb(226, 243, 238) : Color.rgb(255, 245, 222), 20, false)); return view; }

    /**
     * Rebuilds the window for a new screen. Per-screen state is dropped first: the idle timer, the
     * scanner field, the summary and the row-card map. Old callbacks then find scanInput null and
     * stop. status and content are recreated here, so anything written before this call is lost.
     */
    private void screen(String title, String subtitle) {
        cancelScanTimer();
        scanInput = null;
        summaryView = null;
        rowViews.clear();
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().setNavigationBarColor(surface);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setBackgroundColor(surface);
        // Applies system window insets as padding, so the page content stays clear of the status
        // and navigation bars.
        page.setOnApplyWindowInsetsListener((view, insets) -> { view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets; });
        LinearLayout header = new LinearLayout(this); header.setOrientation(LinearLayout.VERTICAL); header.setPadding(dp(16), dp(10), dp(12), dp(8)); header.setBackgroundColor(Color.WHITE); page.addView(header);
        // The back arrow appears only on the document screen; the list and login screens show the
        // app icon instead.
        LinearLayout top = horizontal(header); if (document != null) tool(top, "‹", "К списку", this::loadDocuments); else { ImageView mark = new ImageView(this); mark.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager())); LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(dp(32), dp(32)); markParams.rightMargin = dp(10); top.addView(mark, markParams); }
        TextView heading = text(title, 22); heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); heading.setMaxLines(1); heading.setEllipsize(TextUtils.TruncateAt.END); top.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        // Refresh appears only when logged in. It reopens the current document, which goes through
        // displayDocument's incremental path, or reloads the list.
        if (api != null) tool(top, "↻", "Обновить", () -> { if (document != null) open(document.optString("Ref_Key")); else loadDocuments(); });
        tool(top, "⋮", "Меню", this::menu);
        TextView sub = text(subtitle, 12); sub.setTextColor(muted); sub.setMaxLines(2); header.addView(sub);
        status = text("", 11); status.setTextColor(muted); status.setPadding(dp(18), dp(5), dp(18), dp(5)); page.addView(status);
        ScrollView scroll = new ScrollView(this); this.documentScroll = scroll; page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1)); scroll.setFillViewport(true);
        FrameLayout centered = new FrameLayout(this); scroll.addView(centered);
        content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(16), dp(4), dp(16), dp(24));
        // On screens at least 760 dp wide, the content column is capped at 760 dp and centred;
        // otherwise it fills the width.
        int width = getResources().getConfiguration().screenWidthDp >= 760 ? dp(760) : -1; centered.addView(content, new FrameLayout.LayoutParams(width, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        setContentView(page);
    }

    private void tool(LinearLayout parent, String icon, String description, Runnable action) {
        Button view = new Button(this); view.setText(icon); view.setTextSize(25); view.setTextColor(teal);
        view.setContentDescription(description); view.setMinWidth(0); view.setMinimumWidth(0); view.setPadding(0, 0, 0, 0); view.setBackgroundColor(Color.TRANSPARENT);
        // The button described as "Меню" becomes menuAnchor. Every screen adds one, so menu()
        // always anchors to the current screen's button. Clicks are ignored while busy.
        parent.addView(view, new LinearLayout.LayoutParams(dp(44), dp(44))); if (description.equals("Меню")) menuAnchor = view; view.setOnClickListener(ignored -> { if (!busy) action.run(); });
    }

    private void menu() {
        PopupMenu popup = new PopupMenu(this, menuAnchor);
        // Filling from stock is offered only for a document that is neither posted nor marked for
        // deletion.
        if (document != null && !document.optBoolean("Posted") && !document.optBoolean("DeletionMark"))
            popup.getMenu().add("Заполнить по остаткам").setOnMenuItemClickListener(ignored -> { fillStock(); return true; });
        popup.getMenu().add("Лицензия").setOnMenuItemClickListener(ignored -> { licenseSettings(); return true; });
        popup.getMenu().add("Настройки подключения");
        popup.getMenu().add("Bluetooth-сканер");
        popup.getMenu().add("Весовые штрихкоды");
        if (api != null) popup.getMenu().add("Выйти из базы");
        // Items with their own listener are handled by it first. The rest are matched by title,
        // and anything unmatched, which here means only connection settings, falls to the last
        // branch. Logging out drops api and document before rebuilding the login screen.
        popup.setOnMenuItemClickListener(item -> { if (item.getTitle().equals("Выйти из базы")) { api = null; document = null; login(); } else if (item.getTitle().equals("Bluetooth-сканер")) scannerSettings(); else if (item.getTitle().equals("Весовые штрихкоды")) weightSettings(); else connectionSettings(); return true; });
        popup.show();
    }

    // Настройка распознавания весовых штрихкодов.
    private void weightSettings() {
        // Prefixes default to "20" when nothing has been saved. search() reads the same key with
        // the same default.
        SharedPreferences settings = getSharedPreferences("weights", MODE_PRIVATE);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(8), dp(20), dp(8));
        EditText prefixes = input(box, "Весовые префиксы", settings.getString("prefixes", "20"), InputType.TYPE_CLASS_TEXT);
        prefixes.setHint("Например: 20");
        box.addView(text("Укажите только весовые префиксы из настроек 1С. Формат: 2 цифры префикса + 5 цифр товара + 5 цифр веса в граммах + контрольная цифра. Вес переводится в килограммы. Единица количества товара в 1С должна быть килограммом. Ценовые и штучные префиксы сюда не включайте. Пустое поле отключает распознавание веса.", 13));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Весовые штрихкоды").setView(box)
                .setNegativeButton("Отмена", null).setPositiveButton("Сохранить", null).create();
        // The positive button's listener is replaced once the dialog is shown, so a validation
        // error keeps the dialog open instead of closing it.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored2 -> {
            try {
                // WeightedBarcode.prefixes validates and splits the input. The result is stored
                // comma-joined, and any exception message appears on the field.
                String normalized = String.join(",", WeightedBarcode.prefixes(prefixes.getText().toString()));
                // commit() writes synchronously and returns false on failure, which is turned into
                // an error on the field instead of a silent loss.
                if (!settings.edit().putString("prefixes", normalized).commit())
                    throw new Exception("Не удалось сохранить настройки.");
                dialog.dismiss();
            } catch (Exception exception) {
                prefixes.setError(exception.getMessage());
            }
        }));
        showDialog(dialog);
    }

    // Bluetooth-сканер в режиме HID работает как клавиатура.
    private boolean scannerEnabled() {
        // HID mode is on until the user turns it off.
        return getSharedPreferences("scanner", MODE_PRIVATE).getBoolean("hid", true);
    }

    private void cancelScanTimer() {
        if (pendingScan != null) { scanHandler.removeCallbacks(pendingScan); pendingScan = null; }
    }

    private void focusScanner() {
        // Focus is taken only on a live document screen with HID enabled and no dialog open.
        if (!foreground || scannerDialogs != 0 || document == null || scanInput == null || !scannerEnabled()) return;
        // HID-сканер не должен вызывать экранную клавиатуру.
        scanInput.setShowSoftInputOnFocus(false);
        scanInput.requestFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(scanInput.getWindowToken(), 0);
    }

    /** Пока открыт диалог, ввод со сканера не обрабатывается. */
    private void showDialog(AlertDialog dialog) {
        // Every dialog must go through here. Otherwise scanner keys keep flowing into the search
        // field behind it, and a pending timer could submit while the dialog is open.
        cancelScanTimer();
        scannerDialogs++;
        dialog.setOnDismissListener(ignored -> {
            // Clamped at zero, so a stray extra dismiss cannot make the count negative and lock
            // scanning out.
            scannerDialogs = Math.max(0, scannerDialogs - 1);
            focusScanner();
            // Closing a dialog may be the last obstacle to a waiting camera code.
            processCameraResult();
        });
        dialog.show();
    }

    private void scannerSettings() {
        SharedPreferences settings = getSharedPreferences("scanner", MODE_PRIVATE);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(6), dp(20), dp(10));
        CheckBox hid = new CheckBox(this);
        hid.setText("Принимать коды от HID-сканера");
        hid.setChecked(scannerEnabled());
        box.addView(hid);

        CheckBox idle = new CheckBox(this);
        idle.setText("Искать после паузы 600 мс (если нет Enter / Tab)");
        // The 600 ms idle submit is off by default; codes then need an Enter or Tab terminator.
        idle.setChecked(settings.getBoolean("idle", false));
        box.addView(idle);

        box.addView(text("Подключите сканер в настройках Android как Bluetooth-клавиатуру (HID). Окончание кода — Enter или Tab. Режим SPP в этой версии не поддерживается.", 13));

        List<String> devices = new ArrayList<>();
        // Lists physical, non-virtual devices that report an alphabetic keyboard, which is how a
        // paired HID scanner appears. The names are shown only as information.
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device != null && !device.isVirtual() && device.supportsSource(InputDevice.SOURCE_KEYBOARD)
                    && device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC)
                devices.add(device.getName());
        }
        box.addView(text("Устройства ввода: " + (devices.isEmpty() ? "не обнаружены" : TextUtils.join(", ", devices)), 12));

        button(box, "Открыть Bluetooth в Android", () -> {
            // Opens the system Bluetooth settings by action string. If no activity handles it, a
            // toast explains how to pair manually.
            try { startActivity(new Intent("android.settings.BLUETOOTH_SETTINGS")); }
            catch (ActivityNotFoundException error) {
                Toast.makeText(this, "Откройте Bluetooth в настройках Android и выполните сопряжение вручную.", Toast.LENGTH_LONG).show();
            }
        });
        ScrollView scroll = new ScrollView(this); scroll.addView(box);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Bluetooth-сканер · HID").setView(scroll)
                .setNegativeButton("Отмена", null).setPositiveButton("Сохранить", null).create();
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clicked -> {
            // Both flags are written in one commit. If it fails, the dialog stays open and nothing
            // is applied.
            if (!settings.edit().putBoolean("hid", hid.isChecked()).putBoolean("idle", idle.isChecked()).commit()) {
                Toast.makeText(this, "Не удалось сохранить настройки сканера", Toast.LENGTH_LONG).show();
                return;
            }
            dialog.dismiss();
            // With HID now off, the field should open the keyboard on focus again; with it on, it
            // should not.
            if (scanInput != null) scanInput.setShowSoftInputOnFocus(!scannerEnabled());
            focusScanner();
        }));
        showDialog(dialog);
    }

    /** Общая точка отправки кода от сканера, таймера, Enter, Tab и кнопки «Найти». */
    private void submitScan(String value) {
        // Steps run in order: cancel the timer, clean the text, check the screen, check busy,
        // check length, reject multiple codes, then clear the field and search. The field is
        // cleared only on the final path, so a rejected code stays visible.
        cancelScanTimer();
        String code = ScanText.clean(value);
        if (code.isEmpty()) return;
        if (document == null || api == null || scanInput == null) return;
        // While a job runs or a dialog is open, the scan is refused and at most one toast per 1500
        // ms is shown.
        if (busy || scannerDialogs > 0) {
            if (SystemClock.elapsedRealtime() - scannerBusyNotice > 1500) {
                scannerBusyNotice = SystemClock.elapsedRealtime();
                Toast.makeText(this, "Завершите текущую операцию и повторите сканирование", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Codes over 4096 characters are refused. dispatchKeyEvent enforces the same limit while
        // typing.
        if (code.length() > ScanText.MAX_LENGTH) {
            status.setText("Код слишком длинный. Повторите сканирование."); return;
        }
        // A code that still contains a terminator after cleaning is rejected with a prompt to scan
        // one code at a time. The field is cleared so the next scan starts fresh.
        if (ScanText.hasTerminator(code)) {
            scanInput.setText("");
            status.setText("Сканируйте один код за раз и дождитесь результата."); return;
        }
        scanInput.setText("");
        search(code);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys are intercepted only on the live, focused document screen with HID enabled and no
        // dialog open. Events with a negative device id pass through unchanged.
        if (document == null || scanInput == null || !scannerEnabled() || !foreground || scannerDialogs != 0
                || !getWindow().getDecorView().hasWindowFocus() || event.getDeviceId() < 0)
            return super.dispatchKeyEvent(event);
        int code = event.getKeyCode();
        // Enter, numpad Enter and Tab end a code.
        boolean terminator = code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER
                || code == KeyEvent.KEYCODE_TAB;
        int ch = event.getUnicodeChar();
        // Ctrl+] передаёт разделитель групп GS.
        boolean gs = event.isCtrlPressed() && code == KeyEvent.KEYCODE_RIGHT_BRACKET;
        // A character counts as printable when Ctrl and Alt are not held and its code is at least
        // 32. Ctrl+] is also accepted and becomes the GS separator.
        boolean printable = gs || (!event.isCtrlPressed() && !event.isAltPressed()
                && ch >= 32 && ch <= Character.MAX_CODE_POINT);
        if (terminator) {
            // The code is submitted on key up. Key down is still consumed, so Enter or Tab never
            // moves focus or inserts anything into the field.
            if (event.getAction() == KeyEvent.ACTION_UP) submitScan(scanInput.getText().toString());
            return true;
        }
        if (printable) {
            // While busy, characters are swallowed. On key down, the fixed non-empty string serves
            // only to reach submitScan's throttled busy notice.
            if (busy) { if (event.getAction() == KeyEvent.ACTION_DOWN) submitScan("busy"); return true; }
            // Auto-repeat is ignored so a held key does not duplicate characters.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                if (scanInput.length() >= ScanText.MAX_LENGTH) { status.setText("Код слишком длинный. Очистите поле поиска."); return true; }
                scanInput.requestFocus();
                // Text is written straight into the search field at its selection, replacing any
                // selected range, so scanner input lands there even when another view had focus.
                // Negative selection values are clamped to 0 first.
                int start = Math.max(0, scanInput.getSelectionStart()), end = Math.max(0, scanInput.getSelectionEnd());
                scanInput.getText().replace(Math.min(start, end), Math.max(start, end),
                        gs ? String.valueOf((char) 29) : new String(Character.toChars(ch)));
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    // Камера только распознаёт код; дальше работает обычный поиск.
    private void scanCamera() {
        // The document key is remembered so the result is applied only if that same document is
        // still open when it returns.
        if (document == null || busy) return;
        cancelScanTimer();
        cameraDocument = document.optString("Ref_Key");
        // Request code 72 ties the result back to this call in onActivityResult.
        startActivityForResult(new Intent(this, CameraScanActivity.class), 72);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are ignored.
        if (requestCode != 72) return;
        // The remembered key is cleared on every return, including a cancel, so a later result
        // cannot reuse it.
        String documentKey = cameraDocument; cameraDocument = null;
        if (resultCode != RESULT_OK) return;
        // A null intent passes a null code on to the holder. The holder is also given the key of
        // the document the scan was started for.
        try { cameraResult.offer(documentKey, data == null ? null : data.getStringExtra("code")); }
        catch (Exception error) { error(error); }
    }

    private void processCameraResult() {
        if (!foreground || isFinishing() || isDestroyed()) return;
        try {
            // The holder gets whether the screen can act now (not busy, no dialog) and the current
            // document key, which is empty off the document screen. A null result means nothing is
            // ready to apply now.
            String code = cameraResult.take(!busy && scannerDialogs == 0, document == null ? "" : document.optString("Ref_Key"));
            if (code == null) return;
            // A code that is released while the document screen is gone becomes an error dialog
            // instead of being dropped silently.
            if (api == null || scanInput == null) throw new Exception("Откройте документ и повторите сканирование.");
            status.setText("Распознан код: " + code);
            Toast.makeText(this, "Код распознан. Поиск товара…", Toast.LENGTH_SHORT).show();
            // The recognised code takes the same path as a scanner or typed code, with all of
            // submitScan's checks.
            submitScan(code);
        } catch (Exception error) { error(error); }
    }

    private EditText input(LinearLayout parent, String label, String value, int type) { TextView view = text(label, 13); parent.addView(view);
        EditText edit = new EditText(this); edit.setText(value); edit.setInputType(type); edit.setSingleLine(true);
        // The password variation is detected by masking the variation bits, so the text is shown
        // masked.
        if ((type & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD) edit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        edit.setTextSize(16); edit.setTextColor(ink); edit.setHintTextColor(muted); edit.setPadding(dp(14), 0, dp(14), 0); edit.setBackground(background(Color.WHITE, 10, true));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(52)); params.bottomMargin = dp(10); parent.addView(edit, params); return edit; }
    private Button button(LinearLayout parent, String label, Runnable action) { Button button = new Button(this); button.setText(label); button.setTextSize(14); button.setAllCaps(false); button.setTextColor(teal); button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); button.setMinHeight(0); button.setMinimumHeight(0); button.setElevation(0); button.setPadding(dp(12), dp(4), dp(12), dp(4));
        StateListDrawable states = new StateListDrawable(); states.addState(new int[] { android.R.attr.state_pressed }, background(Color.rgb(220, 239, 235), 10, false)); states.addState(new int[] { }, background(Color.WHITE, 10, true)); button.setBackground(states);
        // Clicks are ignored while busy, so a rendered button cannot start a second job.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(48)); params.topMargin = dp(4); params.bottomMargin = dp(4); parent.addView(button, params); button.setOnClickListener(ignored -> { if (!busy) action.run(); }); return button; }
    private Button primary(LinearLayout parent, String label, Runnable action) { Button button = button(parent, label, action); button.setTextColor(Color.WHITE); button.setBackground(background(teal, 10, false)); return button; }
    /**
     * Each card is appended to the current content, so screen() must have built content first.
     */
    private LinearLayout card() { LinearLayout view = new LinearLayout(this); view.setOrientation(LinearLayout.VERTICAL); view.setPadding(dp(14), dp(10), dp(14), dp(10)); view.setBackground(background(Color.WHITE, 14, true)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.bottomMargin = dp(12); content.addView(view, params); return view; }

    /**
     * document is cleared before screen() so the header shows no back arrow.
     */
    private void login() {
        document = null;
        screen("ИнвентПро", "Мобильная инвентаризация · 1С");
        SharedPreferences settings = getSharedPreferences("connection", MODE_PRIVATE);
        String url = settings.getString("url", "");
        LinearLayout card = card(); card.setPadding(dp(20), dp(20), dp(20), dp(20));
        TextView title = text("Всё на своих местах", 25); title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); card.addView(title);
        TextView subtitle = text("Сверяйте остатки, сканируйте товары и сохраняйте результат в 1С.", 14); subtitle.setTextColor(muted); card.addView(subtitle);
        card.addView(text("ПОДКЛЮЧЕНИЕ К БАЗЕ", 11)); TextView urlView = text(url.isEmpty() ? "Добавьте вашу базу 1С" : url, 14); urlView.setMaxLines(2); card.addView(urlView);
        card.addView(text("Пользователь: " + settings.getString("user", "—"), 13));
        button(card, "Настройки подключения", this::connectionSettings);
        // Missing address, user or password sends the user to settings instead of trying to
        // connect.
        primary(card, "Войти в базу  →", () -> { String savedUrl = settings.getString("url", ""), savedUser = settings.getString("user", "");
            if (savedUrl.isEmpty() || savedUser.isEmpty()) { connectionSettings(); return; }
            String savedPassword = savedPassword(); if (savedPassword.isEmpty()) { connectionSettings(); return; }
            // Access is verified on the worker. api is set only after a successful check, and the
            // document list then loads.
            run("Проверяем подключение…", () -> { Api client = new Api(savedUrl, savedUser, savedPassword); client.verifyAccess(); return client; }, client -> { api = client; loadDocuments(); }); });
        TextView note = text("Адрес, логин и пароль можно сохранить в настройках подключения.", 12); note.setTextColor(muted); content.addView(note);
    }

    /**
     * If the stored password cannot be read, the user is told once and an empty string is
     * returned. Callers treat empty as "no password saved".
     */
    private String savedPassword() {
        try { return CredentialStore.password(getSharedPreferences("connection", MODE_PRIVATE)); }
        catch (Exception error) {
            Toast.makeText(this, "Не удалось прочитать сохранённый пароль. Введите и сохраните его заново в настройках.", Toast.LENGTH_LONG).show();
            return "";
        }
    }

    private void connectionSettings() {
        SharedPreferences settings = getSharedPreferences("connection", MODE_PRIVATE); LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(20), dp(8), dp(20), dp(8));
        EditText url = input(box, "HTTP- или HTTPS-адрес публикации 1С", settings.getString("url", ""), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI); url.setHint("http://192.168.1.10/retail");
        // setSaveEnabled(false) keeps the typed password out of the view's saved instance state.
        EditText user = input(box, "Логин", settings.getString("user", ""), InputType.TYPE_CLASS_TEXT); EditText password = input(box, "Пароль", savedPassword(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); password.setSaveEnabled(false);
        box.addView(text("Адрес, логин и пароль сохраняются на устройстве. Пароль хранится зашифрованным. Очистите поле пароля и сохраните, чтобы удалить его. После изменения настроек потребуется войти в базу заново.", 13));
        ScrollView scroll = new ScrollView(this); scroll.addView(box);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Настройки подключения").setView(scroll).setNegativeButton("Отмена", null).setPositiveButton("Сохранить настройки", null).create();
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clicked -> {
            String address = url.getText().toString().trim(), login = user.getText().toString().trim();
            // Constructing an Api with an empty password validates only the address. Its error
            // message is shown on the address field.
            try { new Api(address, login, ""); } catch (Exception error) { url.setError(error.getMessage()); return; }
            // The login must be non-empty and contain no colon.
            if (login.isEmpty() || login.contains(":")) { user.setError("Введите логин без двоеточия"); return; }
            try {
                // A false return or an exception leaves the dialog open with the old settings in
                // force.
                if (!CredentialStore.save(settings, address, login, password.getText().toString())) {
                    Toast.makeText(this, "Не удалось сохранить настройки. Повторите попытку.", Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (Exception error) {
                Toast.makeText(this, "Не удалось зашифровать и сохранить пароль. Настройки не изменены.", Toast.LENGTH_LONG).show();
                return;
            }
            // Saving drops the session and rebuilds the login screen. The status text is set after
            // login() because login() recreates status.
            password.setText(""); dialog.dismiss(); api = null; document = null; rows = null; login();
            status.setText("Настройки сохранены. Нажмите «Подключиться».");
        }));
        showDialog(dialog);
    }

    /**
     * DatePickerDialog months are zero-based, hence month + 1 in the callback and getMonthValue()
     * - 1 in the initial value. If a choice makes the start later than the end, the other bound is
     * moved to match, and the list reloads.
     */
    private void dates(boolean start) { LocalDate value = start ? from : to; new DatePickerDialog(this, (picker, year, month, day) -> { LocalDate selected = LocalDate.of(year, month + 1, day); if (start) from = selected; else to = selected; if (from.isAfter(to)) { if (start) to = from; else from = to; } loadDocuments(); }, value.getYear(), value.getMonthValue() - 1, value.getDayOfMonth()).show(); }

    private void loadDocuments() {
        // document is cleared before screen() so the header shows the app icon, not a back arrow.
        document = null; screen("Документы", "Инвентаризации запасов · 1С");
        LinearLayout filters = horizontal(content); weighted(button(filters, "С " + shortDate(from.toString()), () -> dates(true)));
        weighted(button(filters, "По " + shortDate(to.toString()), () -> dates(false)));
        primary(content, "＋  Новая инвентаризация", this::newDocument);
        TextView heading = text("ДОКУМЕНТЫ ЗА ПЕРИОД", 11); heading.setTextColor(muted); heading.setPadding(0, dp(16), 0, dp(10)); content.addView(heading);
        // The end bound is passed as the following day, so documents on the chosen last day are
        // included. Warehouse names are fetched in one batch and then copied into each row as
        // "_warehouse" on the worker.
        run("Загружаем документы…", () -> { JSONArray value = api.documents(from.toString(), to.plusDays(1).toString()); api.warmNames("СтруктурныеЕдиницы", value, "СтруктурнаяЕдиница_Key");
            for (int index = 0; index < value.length(); index++) { JSONObject row = value.getJSONObject(index); row.put("_warehouse", api.name("СтруктурныеЕдиницы", row.optString("СтруктурнаяЕдиница_Key"))); }
            return value; }, value -> {
            status.setText("Документов: " + value.length());
            if (value.length() == 0) content.addView(text("За выбранный период документов нет.", 17));
            for (int index = 0; index < value.length(); index++) {
                JSONObject item = value.getJSONObject(index); LinearLayout card = card(); LinearLayout top = horizontal(card);
                TextView number = text("№ " + item.optString("Number"), 16); number.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); top.addView(number, new LinearLayout.LayoutParams(0, -2, 1));
                if (item.optBoolean("Posted")) top.addView(badge("Проведён", true));
                TextView date = text(shortDate(item.optString("Date")), 12); date.setTextColor(muted); card.addView(date); card.addView(text(item.optString("_warehouse"), 14));
                // Taps are ignored while busy, so only one open runs at a time.
                card.setContentDescription("Открыть документ " + item.optString("Number")); card.setClickable(true); card.setOnClickListener(clicked -> { if (!busy) open(item.optString("Ref_Key")); });
            }
        });
    }

    /**
     * Turns a string starting "YYYY-MM-DD" into "DD.MM.YYYY" and ignores anything after the tenth
     * character. Shorter strings are returned unchanged.
     */
    private String shortDate(String value) {
        if (value.length() < 10) return value;
        return value.substring(8, 10) + "." + value.substring(5, 7) + "." + value.substring(0, 4);
    }

    /**
     * stripTrailingZeros plus toPlainString avoids exponent form: 2.500 becomes "2,5" and 100
     * becomes "100", not "1E+2". The decimal comma matches the UI language.
     */
    private String number(BigDecimal value) { return value.stripTrailingZeros().toPlainString().replace('.', ','); }
    private void metric(LinearLayout parent, String label, String value, int color) { LinearLayout block = new LinearLayout(this); block.setOrientation(LinearLayout.VERTICAL); block.setPadding(dp(10), dp(6), dp(10), dp(6)); TextView labelView = text(label, 11); labelView.setTextColor(muted); block.addView(labelView); TextView number = text(value, 23); number.setMaxLines(1); number.setAutoSizeTextTypeUniformWithConfiguration(14, 23, 1, 2); number.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); number.setTextColor(color); block.addView(number); parent.addView(block, new LinearLayout.LayoutParams(0, -2, 1)); }

    /**
     * Fetches the document on the worker and shows it through displayDocument.
     */
    private void open(String key) { run("Открываем документ…", () -> api.inventory(key), this::displayDocument); }

    /**
     * Если документ и число строк не изменились, перерисовываются только изменившиеся карточки без сброса прокрутки;
     * иначе экран документа строится заново.
     */
    private void displayDocument(JSONObject loaded) throws Exception {
        // Redraws in place only when the same document was already on screen with the same row
        // count and the same number, warehouse, posted flag and deletion mark. Otherwise the whole
        // screen is rebuilt and the scroll position is lost.
        JSONArray loadedRows = loaded.getJSONArray("Запасы");
        JSONArray oldRows = rows;
        boolean incremental = document != null && summaryView != null && oldRows != null
                && oldRows.length() == loadedRows.length();
        for (String key : new String[] {"Ref_Key", "Number", "_warehouse", "Posted", "DeletionMark"}) {
            if (document == null || !document.optString(key).equals(loaded.optString(key))) incremental = false;
        }
        document = loaded;
        rows = loadedRows;
        if (!incremental) { renderDocument(); return; }
        updateSummary();
        // Only cards in the rendered window are compared. Rows outside it are drawn from the new
        // rows when the user pages to them.
        for (int index = firstShownRow; index < shownRows; index++) {
            if (!InventoryRows.sameDisplay(oldRows.optJSONObject(index), rows.optJSONObject(index))) {
                LinearLayout oldCard = rowViews.get(index);
                // The old card's position is read before rowCard appends the new card to the end
                // of content and overwrites the map entry.
                int oldPosition = content.indexOfChild(oldCard);
                boolean locked = document.optBoolean("Posted") || document.optBoolean("DeletionMark");
                rowCard(index, locked);
                LinearLayout newCard = rowViews.get(index);
                // Removing the new card from the end, then the old one, before inserting the new
                // one at the old index keeps every other card where it was.
                content.removeView(newCard);
                content.removeView(oldCard);
                content.addView(newCard, oldPosition);
            }
        }
        boolean locked = document.optBoolean("Posted") || document.optBoolean("DeletionMark");
        status.setText(locked ? "Только просмотр" : "Данные обновлены");
        focusScanner();
    }

    private void renderDocument() {
        // The header shows the document number and warehouse.
        screen("№ " + document.optString("Number"), "Склад · " + document.optString("_warehouse"));
        boolean locked = document.optBoolean("Posted") || document.optBoolean("DeletionMark");
        status.setText(locked ? "Только просмотр" : "Черновик · изменения сохраняются в 1С");
        // Поле поиска закреплено над прокручиваемым списком строк.
        FrameLayout stickyHost = new FrameLayout(this);
        stickyHost.setBackgroundColor(Color.WHITE);
        // The search block is inserted into page just before the scroll view, so it stays fixed
        // above the scrolling rows.
        page.addView(stickyHost, page.indexOfChild(documentScroll), new LinearLayout.LayoutParams(-1, -2));
        LinearLayout sticky = new LinearLayout(this); sticky.setOrientation(LinearLayout.VERTICAL); sticky.setPadding(dp(16), 0, dp(16), dp(4));
        // The search block uses the same width as the content column, so it lines up with the
        // cards on wide screens.
        stickyHost.addView(sticky, new FrameLayout.LayoutParams(content.getLayoutParams().width, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        EditText search = input(sticky, "ПОИСК ТОВАРА", "", InputType.TYPE_CLASS_TEXT);
        LinearLayout.LayoutParams searchParams = (LinearLayout.LayoutParams) search.getLayoutParams();
        searchParams.height = dp(48); searchParams.bottomMargin = dp(4);
        // Setting scanInput marks the document screen as able to take scans; screen() resets it.
        scanInput = search;
        search.setHint("Штрихкод, маркировка или название");
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        LinearLayout buttons = horizontal(sticky);
        weighted(primary(buttons, "Найти", () -> submitScan(search.getText().toString())));
        weighted(button(buttons, "Камера", this::scanCamera));
        // With HID on, focusing the field does not open the keyboard.
        search.setShowSoftInputOnFocus(!scannerEnabled());
        // A finger touch re-enables the keyboard for typed search. Returning false lets normal
        // touch handling continue.
        search.setOnTouchListener((view, event) -> { if (event.getAction() == MotionEvent.ACTION_DOWN) search.setShowSoftInputOnFocus(true); return false; });
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence ignored0, int ignored1, int ignored2, int ignored3) { }
            @Override public void onTextChanged(CharSequence value, int ignored1, int ignored2, int ignored3) {
                // Any text change cancels a timer posted for the previous text.
                cancelScanTimer();
                if (!scannerEnabled() || !foreground || busy || scannerDialogs != 0 || value.length() == 0) return;
                // A terminator in the text submits at once (0 ms). Otherwise, with idle mode on,
                // it submits after 600 ms without changes.
                if (ScanText.hasTerminator(value.toString()) || getSharedPreferences("scanner", MODE_PRIVATE).getBoolean("idle", false)) {
                    String typed = value.toString();
                    // The timer submits only if this field is still the live one and its text is
                    // exactly what it was when posted, so a later keystroke or a new screen voids
                    // it.
                    pendingScan = () -> { pendingScan = null; if (foreground && scanInput == search && search.getText().toString().equals(typed)) submitScan(typed); };
                    scanHandler.postDelayed(pendingScan, ScanText.hasTerminator(typed) ? 0 : 600);
                }
            }
            @Override public void afterTextChanged(Editable ignored) { }
        });
        search.setOnEditorActionListener((view, action, event) -> {
            // Editor actions with IME_NULL come from hardware keys, and only Enter ones are
            // accepted. A null event means the soft keyboard's search action.
            if (action == EditorInfo.IME_NULL && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER && event.getKeyCode() != KeyEvent.KEYCODE_NUMPAD_ENTER)) return false;
            // Submits once, on key down or on the soft keyboard's action.
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) submitScan(search.getText().toString()); return true; });
        search.setOnKeyListener((view, key, event) -> {
            if (key != KeyEvent.KEYCODE_TAB) return false;
            // Tab also ends a code. Returning true stops focus from moving to the next view.
            if (event.getAction() == KeyEvent.ACTION_DOWN) submitScan(search.getText().toString()); return true; });

        // The summary sits at the top of content and scrolls with the rows.
        summaryView = horizontal(content);
        updateSummary();
        if (rows.length() == 0) content.addView(text(locked ? "В документе нет позиций." : "Документ пуст. Найдите товар по коду или выберите «Заполнить по остаткам» в меню ⋮.", 15));
        // The window starts again at row 0; showMoreRows renders the first 40.
        shownRows = 0; firstShownRow = 0; moreRows = null; previousRows = null; showMoreRows();
        focusScanner();
    }

    /** Итоги документа: число позиций, план и факт. */
    private void updateSummary() {
        // Sums plan ("КоличествоУчет") and fact ("Количество") over every row, not only the
        // rendered window. A missing field counts as 0.
        BigDecimal planned = BigDecimal.ZERO, fact = BigDecimal.ZERO;
        for (int index = 0; index < rows.length(); index++) {
            planned = planned.add(decimal(rows.optJSONObject(index), "КоличествоУчет"));
            fact = fact.add(decimal(rows.optJSONObject(index), "Количество"));
        }
        // The summary view is emptied and refilled, so the same call serves both first draw and
        // incremental updates.
        summaryView.removeAllViews();
        summaryMetric("Позиций", String.valueOf(rows.length()), ink);
        summaryMetric("План", number(planned), ink);
        summaryMetric("Факт", number(fact), teal);
    }

    private void summaryMetric(String label, String value, int color) { TextView view = text(label + " " + value, 13); view.setTextColor(color); view.setGravity(Gravity.CENTER); summaryView.addView(view, new LinearLayout.LayoutParams(0, -2, 1)); }

    /** Заполнение плана по остаткам выполняется на сервере одной операцией. */
    private void fillStock() {
        // Ignored while busy or for a read-only document.
        if (busy || document == null || document.optBoolean("Posted") || document.optBoolean("DeletionMark")) return;
        String periodEnd = shortDate(document.optString("Date"));
        showDialog(new AlertDialog.Builder(this).setTitle("Заполнить по остаткам")
                .setMessage("Обновить план по складу «" + document.optString("_warehouse") + "» на конец дня " + periodEnd
                        + "? Отсутствующие товары будут добавлены с фактом 0. Введённый факт существующих строк сохранится. "
                        + "План товаров без остатка станет 0.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Заполнить", (ignored, button) -> {
                    // The document is captured when the user confirms, so the request uses exactly
                    // the version the dialog described.
                    JSONObject current = document;
                    mutate("Получаем остатки и обновляем план…",
                            () -> api.fillStock(current),
                            filled -> {
                                // The server's reply goes through displayDocument, which redraws
                                // only changed cards when the row count stayed the same.
                                displayDocument(filled);
                                status.setText("План обновлён по остаткам склада. Факт сохранён.");
                            });
                }).create());
    }

    private void showMoreRows() {
        // The "show more" button is removed first and re-added after the new cards, so it always
        // stays last.
        if (moreRows != null) { content.removeView(moreRows); moreRows = null; }
        // Adds up to 40 cards. For example, with 95 rows the window ends at 40, then 80, then 95;
        // the button reads "80 из 95" at the middle step.
        int end = Math.min(shownRows + 40, rows.length()); boolean locked = document.optBoolean("Posted") || document.optBoolean("DeletionMark");
        for (int index = shownRows; index < end; index++) rowCard(index, locked);
        shownRows = end;
        // The button is added only while rows remain.
        if (shownRows < rows.length()) moreRows = button(content, "Показать ещё · " + shownRows + " из " + rows.length(), () -> { if (!busy) showMoreRows(); });
    }

    private void showRowWindow(int first) {
        // Drops every rendered card and both paging buttons before rebuilding from the new start.
        for (LinearLayout view : rowViews.values()) content.removeView(view);
        rowViews.clear();
        if (moreRows != null) { content.removeView(moreRows); moreRows = null; }
        if (previousRows != null) { content.removeView(previousRows); previousRows = null; }
        firstShownRow = Math.max(0, first); shownRows = firstShownRow;
        // "Previous rows" steps back 40 and never below 0.
        if (firstShownRow > 0) previousRows = button(content, "Показать предыдущие строки", () -> { if (!busy) showRowWindow(Math.max(0, firstShownRow - 40)); });
        showMoreRows();
    }

    /**
     * Out-of-range indexes are ignored, which can happen after a refresh that shortened the list.
     */
    private void goToRow(int index) {
        if (index < 0 || index >= rows.length()) return;
        // When the row is not rendered, the window jumps to the 40-row block containing it. For
        // example, index 87 opens the window at 80, which shows rows 80 to 119.
        if (!rowViews.containsKey(index)) showRowWindow((index / 40) * 40);
        LinearLayout view = rowViews.get(index);
        ScrollView owner = documentScroll;
        view.setBackground(background(Color.rgb(220, 245, 235), 14, true));
        // После загрузки нового окна строк расположение карточки изменится только после первого прохода вёрстки.
        view.post(() -> {
            // Skips the scroll if the screen was rebuilt meanwhile (a new scroll view) or the card
            // was removed.
            if (documentScroll != owner || !view.isAttachedToWindow()) return;
            Rect rect = new Rect();
            view.getDrawingRect(rect);
            owner.offsetDescendantRectToMyCoords(view, rect);
            // Scrolls so the card sits 12 dp below the top, clamped at 0.
            owner.smoothScrollTo(0, Math.max(0, rect.top - dp(12)));
        });
        // The highlight is reset after 1800 ms, but only if the card is still attached.
        scanHandler.postDelayed(() -> { if (view.isAttachedToWindow()) view.setBackground(background(Color.WHITE, 14, true)); }, 1800);
    }

    /**
     * A missing field reads as "0".
     */
    private static BigDecimal decimal(JSONObject row, String field) { return new BigDecimal(row.optString(field, "0")); }

    private void rowCard(int index, boolean locked) {
        // The card is appended to content and recorded under its index, replacing any earlier card
        // for that index in the map.
        JSONObject row = rows.optJSONObject(index); LinearLayout card = card(); rowViews.put(index, card); LinearLayout top = horizontal(card);
        TextView position = text("ПОЗИЦИЯ " + (index + 1), 10); position.setTextColor(muted); top.addView(position, new LinearLayout.LayoutParams(0, -2, 1));
        // The difference is fact minus plan. With plan 10 and fact 12 the badge reads "Разница
        // +2"; with fact 8 it reads "Разница -2". Only zero gives the green "Совпадает" badge.
        BigDecimal variance = decimal(row, "Количество").subtract(decimal(row, "КоличествоУчет"));
        top.addView(badge(variance.signum() == 0 ? "Совпадает" : "Разница " + (variance.signum() > 0 ? "+" : "") + number(variance), variance.signum() == 0));
        TextView name = text(row.optString("_name"), 17); name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); card.addView(name);
        LinearLayout metrics = horizontal(card); metric(metrics, "ПЛАН", number(decimal(row, "КоличествоУчет")), ink); metric(metrics, "ФАКТ", number(decimal(row, "Количество")), teal);
        // Read-only documents show no edit button.
        if (!locked) button(card, "Ввести фактическое количество", () -> quantity(index));
    }

    private void quantity(int index) {
        JSONObject row = rows.optJSONObject(index);
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(20), dp(6), dp(20), dp(8));
        TextView plan = text("По учёту: " + number(decimal(row, "КоличествоУчет")), 14); plan.setTextColor(muted); box.addView(plan);
        // The raw stored fact is used as the initial text, with "0" when absent.
        EditText value = input(box, "Фактическое количество", row.optString("Количество", "0"), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        value.setTextSize(30); value.setSelectAllOnFocus(true);
        TextView hint = text("Введите итоговое количество. Ноль тоже сохраняется.", 12); hint.setTextColor(muted); box.addView(hint);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(row.optString("_name")).setView(box).setNegativeButton("Отмена", null).setPositiveButton("Сохранить факт", null).create();
        dialog.setOnShowListener(ignored -> { value.requestFocus(); value.selectAll(); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clicked -> {
            try {
                // The quantity is parsed on the UI thread. Its error message goes on the field and
                // the dialog stays open.
                BigDecimal quantity = InventoryRules.quantity(value.getText().toString());
                // rows and document are captured before the dialog closes, so the save is based on
                // the version the user edited, not on one loaded later.
                JSONArray base = rows; JSONObject current = document; dialog.dismiss();
                // cleanRows builds the array sent to the server. The fact and the deviation (fact
                // minus plan) are set on the captured row index.
                mutate("Сохраняем факт в 1С…", () -> { JSONArray changed = cleanRows(base); JSONObject line = changed.getJSONObject(index);
                    line.put("Количество", quantity);
                    // The saved document comes back through displayDocument.
                    line.put("Отклонение", quantity.subtract(decimal(line, "КоличествоУчет"))); return api.save(current, changed); }, this::displayDocument);
            } catch (Exception error) { value.setError(error.getMessage() == null ? "Введите количество" : error.getMessage()); }
        }); }); showDialog(dialog);
    }

    /**
     * Delegates to InventoryRows.clean, which the save paths use to prepare rows for sending.
     */
    static JSONArray cleanRows(JSONArray loaded) throws Exception { return InventoryRows.clean(loaded); }

    private void search(String query) {
        String value = query.trim();
        // An empty query only sets a prompt; nothing is sent.
        if (value.isEmpty()) { status.setText("Введите название, штрихкод или код маркировки"); return; }
        WeightedBarcode weighting;
        // A weighted barcode is recognised using the saved prefixes, with "20" when unset. A null
        // result means an ordinary code or name.
        try { weighting = WeightedBarcode.parse(value, getSharedPreferences("weights", MODE_PRIVATE).getString("prefixes", "20")); }
        catch (Exception error) { error(error); return; }
        List<Integer> locallyVisible = new ArrayList<>();
        // For an ordinary query, rows whose name contains the text, ignoring case, are collected
        // locally before the server search.
        if (weighting == null) for (int index = 0; index < rows.length(); index++) if (rows.optJSONObject(index).optString("_name").toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT))) locallyVisible.add(index);
        // A weighted code is looked up by its parsed parts, other queries as entered. Product
        // names are fetched in one batch and stored on each result along with a weight flag.
        run("Ищем по регистру штрихкодов…", () -> { JSONArray found = weighting == null ? api.find(value) : api.findWeighted(weighting); api.warmNames("Номенклатура", found, "Номенклатура_Key");
            for (int index = 0; index < found.length(); index++) { JSONObject item = found.getJSONObject(index); item.put("_name", api.name("Номенклатура", item.optString("Номенклатура_Key"))); item.put("_weight", weighting != null); }
            return found; }, found -> {
            // When the server finds nothing but names match locally, those rows open in the edit
            // dialog instead of showing "not found".
            if (found.length() == 0 && !locallyVisible.isEmpty()) { selectRows(locallyVisible); return; }
            List<Integer> related = new ArrayList<>();
            // Document rows are matched to found products by product key. Each row is listed once
            // even if several results match it.
            for (int index = 0; index < rows.length(); index++) for (int foundIndex = 0; foundIndex < found.length(); foundIndex++) if (same(rows.getJSONObject(index), found.getJSONObject(foundIndex), "Номенклатура_Key") && !related.contains(index)) related.add(index);
            // With no matching rows: nothing found shows a dialog (including the parsed
            // weighted-code parts), while a product missing from the document is offered for
            // adding on a draft or reported as read-only.
            if (related.isEmpty()) { status.setText(found.length() == 0 ? "Товар по коду не найден" : "Товар отсутствует в документе"); if (found.length() == 0) {
                String details = weighting == null
                        ? "Товар по коду " + value + " не найден в доступных данных 1С."
                        : "Весовой товар не найден в доступных данных 1С. Код: " + value
                            + "; базовый штрихкод: " + weighting.baseCode
                            + "; SKU: " + weighting.productCode
                            + "; вес: " + number(weighting.quantity) + " кг. Проверьте регистрацию товара в 1С.";
                showDialog(new AlertDialog.Builder(this)
                        .setTitle("Товар не найден").setMessage(details)
                        .setPositiveButton("Понятно", null).create());
                return;
            } if (found.length() > 0 && !document.optBoolean("Posted") && !document.optBoolean("DeletionMark")) offerAdd(found, weighting == null ? BigDecimal.ONE : weighting.quantity);
                else if (found.length() > 0) Toast.makeText(this, "Товар найден, но документ доступен только для просмотра. Факт не изменён.", Toast.LENGTH_LONG).show(); }
            else applyScanned(related, weighting == null ? BigDecimal.ONE : weighting.quantity);
        });
    }

    /** Предлагаются только найденные товары с заполненной и неповторяющейся номенклатурой. */
    private void offerAdd(JSONArray found, BigDecimal quantity) throws Exception {
        JSONArray candidates = new JSONArray(); Set<String> seen = new HashSet<>();
        for (int index = 0; index < found.length(); index++) { JSONObject row = found.getJSONObject(index);
            String key = row.optString("Номенклатура_Key"); if (!key.isEmpty() && !key.equals(Api.ZERO) && seen.add(key)) candidates.put(row); }
        // The exception is reported by run() as an error dialog, because this is called from a
        // done callback.
        if (candidates.length() == 0) throw new Exception("По коду не получена номенклатура. Строка не добавлена.");
        // A single candidate is added at once; several open a chooser with the same quantity.
        if (candidates.length() == 1) { addScanned(candidates.getJSONObject(0), quantity); return; }
        String[] names = new String[candidates.length()];
        for (int index = 0; index < names.length; index++) names[index] = candidates.getJSONObject(index).optString("_name");
        showDialog(new AlertDialog.Builder(this).setTitle("Выберите товар · факт " + number(quantity))
                .setItems(names, (ignored, selected) -> addScanned(candidates.optJSONObject(selected), quantity))
                .setNegativeButton("Отмена", null).create());
    }

    /** Найденный товар добавляется новой строкой с планом 0 и отсканированным фактом. */
    private void addScanned(JSONObject product, BigDecimal quantity) {
        // Checked again because the chooser dialog may be answered after the state changed.
        if (busy || document.optBoolean("Posted") || document.optBoolean("DeletionMark")) return;
        // Rows and document are captured so the save works from the version the search ran
        // against.
        JSONArray current = rows; JSONObject currentDocument = document;
        mutate("Добавляем товар · факт " + number(quantity) + "…",
                () -> api.save(currentDocument, InventoryRows.appendScanned(current, api.inventoryProduct(product), quantity)),
                saved -> { displayDocument(saved); goToProduct(product.optString("Номенклатура_Key"));
                    status.setText("Добавлен товар: " + product.optString("_name") + " · план 0 · факт " + number(quantity)); });
    }

    /**
     * Scrolls to the first row with this product key; nothing happens if none is found.
     */
    private void goToProduct(String key) {
        for (int index = 0; index < rows.length(); index++) if (rows.optJSONObject(index).optString("Номенклатура_Key").equals(key)) { goToRow(index); return; }
    }

    private void applyScanned(List<Integer> related, BigDecimal quantity) {
        // Several matching rows open a chooser. The choice calls this method again with a
        // one-element list.
        if (related.size() > 1) { String[] labels = new String[related.size()];
            for (int index = 0; index < labels.length; index++) { int rowIndex = related.get(index); JSONObject row = rows.optJSONObject(rowIndex);
                labels[index] = "Строка " + (rowIndex + 1) + " · " + row.optString("_name") + " · факт " + number(decimal(row, "Количество")); }
            showDialog(new AlertDialog.Builder(this).setTitle("Выберите строку · +" + number(quantity))
                    .setItems(labels, (ignored, selected) -> applyScanned(Collections.singletonList(related.get(selected)), quantity))
                    .setNegativeButton("Отмена", null).create());
            return; }
        int index = related.get(0);
        // On a read-only document the row is only scrolled to and a notice is shown; nothing is
        // saved.
        if (document.optBoolean("Posted") || document.optBoolean("DeletionMark")) { goToRow(index);
            status.setText("Только просмотр. Факт не изменён.");
            Toast.makeText(this, "Документ доступен только для просмотра. Факт не изменён.", Toast.LENGTH_LONG).show(); return; }
        JSONArray current = rows;
        JSONObject currentDocument = document;
        String productKey = current.optJSONObject(index).optString("Номенклатура_Key");
        // InventoryRows.increment adds the quantity to the captured row, and the whole array is
        // saved.
        mutate("Сохраняем · +" + number(quantity) + "…",
                () -> api.save(currentDocument, InventoryRows.increment(current, index, quantity)),
                saved -> { displayDocument(saved);
                    // The server may return rows in a new order, so the index is trusted only if
                    // it still holds the same product; otherwise the row is found by key.
                    if (index < rows.length() && rows.optJSONObject(index).optString("Номенклатура_Key").equals(productKey))
                        goToRow(index);
                    else goToProduct(productKey);
                    status.setText("Сохранено · +" + number(quantity)); });
    }

    private static boolean same(JSONObject left, JSONObject right, String field) { return left.optString(field, Api.ZERO).equals(right.optString(field, Api.ZERO)); }

    private void selectRows(List<Integer> related) {
        // A read-only document shows disabled fields and closes on any button.
        boolean locked = document.optBoolean("Posted") || document.optBoolean("DeletionMark");
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(20), dp(8), dp(20), dp(8));
        // Изменённые значения всех найденных строк сохраняются одной операцией.
        Map<Integer, EditText> inputs = new LinkedHashMap<>();
        for (int index : related) { JSONObject row = rows.optJSONObject(index);
            box.addView(text(row.optString("_name"), 17));
            box.addView(text("Строка " + (index + 1) + " · план " + number(decimal(row, "КоличествоУчет")), 13));
            EditText quantity = input(box, "Факт", number(decimal(row, "Количество")), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            quantity.setTextSize(26); quantity.setSelectAllOnFocus(true); quantity.setEnabled(!locked); inputs.put(index, quantity); }
        if (locked) box.addView(text("Только просмотр", 13));
        ScrollView scroll = new ScrollView(this); scroll.addView(box);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Найденные строки").setView(scroll)
                .setPositiveButton("Закрыть", null).setNegativeButton("Отмена", null).create();
        // An editable dialog cannot be dismissed with back or an outside tap, so typed values are
        // lost only through an explicit cancel.
        dialog.setCancelable(locked); dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(ignored -> {
            // Cancel is ignored while the save runs.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(cancel -> { if (!busy) dialog.dismiss(); });
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(save -> {
                if (busy) return; if (locked) { dialog.dismiss(); return; }
                Map<Integer, BigDecimal> values = new LinkedHashMap<>();
                for (Map.Entry<Integer, EditText> field : inputs.entrySet()) {
                    try { BigDecimal value = InventoryRules.quantity(field.getValue().getText().toString());
                        // Only fields whose value differs from the stored fact are sent. The first
                        // invalid field gets the error and focus, and nothing is saved.
                        if (value.compareTo(decimal(rows.optJSONObject(field.getKey()), "Количество")) != 0) values.put(field.getKey(), value);
                    } catch (Exception error) { field.getValue().setError(error.getMessage()); field.getValue().requestFocus(); return; } }
                // With no changes the dialog simply closes.
                if (values.isEmpty()) { dialog.dismiss(); return; }
                // Fields are locked during the save and unlocked by the failure callback, which
                // also runs when mutate refuses for lack of quota.
                JSONArray current = rows; JSONObject currentDocument = document; for (EditText field : inputs.values()) field.setEnabled(false);
                mutate("Сохраняем факт в 1С…", () -> api.save(currentDocument, InventoryRows.quantities(current, values)),
                        updated -> { dialog.dismiss(); displayDocument(updated); },
                        () -> { for (EditText field : inputs.values()) field.setEnabled(true); }); });
            if (!locked && !inputs.isEmpty()) { EditText first = inputs.values().iterator().next();
                // Focuses and selects the first field and keeps the keyboard open for immediate
                // typing.
                first.requestFocus(); first.selectAll(); dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); } });
        showDialog(dialog);
    }

    private void newDocument() {
        // Both lists load in one job: index 0 holds warehouses, index 1 organisations.
        run("Загружаем разрешённые склады и организации…", () -> new JSONArray[] { api.warehouses(),
                api.selectableCatalog("Catalog_Организации") }, data -> {
            // Throwing inside done makes run() show it as an error dialog.
            if (data[0].length() == 0 || data[1].length() == 0) throw new Exception("Нет доступных складов или организаций.");
            LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(18), 0, dp(18), 0);
            box.addView(text("Разрешённый склад", 14)); Spinner warehouse = spinner(box, data[0]);
            box.addView(text("Организация", 14)); Spinner company = spinner(box, data[1]);
            LocalDate[] date = { LocalDate.now() }; button(box, "Дата: " + date[0], () -> new DatePickerDialog(this, (picker, year, month, day) -> {
                // The date button is found as the second-to-last child of box, which holds only
                // while the note text is the one view added after it.
                date[0] = LocalDate.of(year, month + 1, day); ((Button) box.getChildAt(box.getChildCount() - 2)).setText("Дата: " + date[0]); }, date[0].getYear(), date[0].getMonthValue() - 1, date[0].getDayOfMonth()).show());
            box.addView(text("Создаётся пустой документ. Чтобы загрузить план со склада, выберите «Заполнить по остаткам» в меню ⋮ документа.", 13));
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Новая инвентаризация").setView(box).setNegativeButton("Отмена", null)
                    .setPositiveButton("Создать", null).create();
            dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clicked -> { dialog.dismiss();
                // Spinner positions index straight into the loaded arrays, because spinner()
                // builds its labels in array order.
                mutate("Создаём документ в 1С…", () -> api.create(data[0].getJSONObject(warehouse.getSelectedItemPosition()).getString("Ref_Key"),
                        data[1].getJSONObject(company.getSelectedItemPosition()).getString("Ref_Key"), date[0].toString()),
                        created -> { if (!created.has("Ref_Key")) throw new Exception("Сервер не вернул ссылку. Обновите список перед повторным созданием."); open(created.getString("Ref_Key")); }); }));
            showDialog(dialog);
        });
    }

    /**
     * Labels come from each item's "Description" in array order, so a selected position matches
     * the same JSON index.
     */
    private Spinner spinner(LinearLayout parent, JSONArray values) throws Exception { String[] labels = new String[values.length()];
        for (int index = 0; index < labels.length; index++) labels[index] = values.getJSONObject(index).optString("Description"); Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels)); parent.addView(spinner, new LinearLayout.LayoutParams(-1, dp(52))); return spinner; }
}
