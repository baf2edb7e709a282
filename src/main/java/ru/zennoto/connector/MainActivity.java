/*
 * Builds a VPN connection screen entirely in code: four pages switched by a tab row, a fixed
 * connect/disconnect bar, and a profile importer. Connecting validates the form fields, gets VPN
 * consent from the system if needed, then hands the host, port, user and password to TunnelService
 * in a "connect" intent. Importing reads a chosen document on a single background thread and
 * parses it as JSON, which may be encrypted. For an encrypted file the raw bytes wait in
 * pendingImport until the user enters its password. Background results are posted back to the
 * main-thread handler. While the activity is resumed, a repeating poll reads TunnelService's
 * static state to refresh the status, the enabled controls, the Live page and the stored history.
 */
package ru.zennoto.connector;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class MainActivity extends Activity {
    private EditText host, user, password, port, importPassword;
    private TextView state, live, history;
    private Button connect, disconnect, unlockImport;
    private ScrollView scroll;
    /**
     * Bound to the main looper so background imports can touch views through it; it also drives
     * the poll loop, and onDestroy drops every callback still queued on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs reads and parses one at a time in submission order; onDestroy shuts it
     * down.
     */
    private final ExecutorService imports = Executors.newSingleThreadExecutor();
    /**
     * Index 0 to 3 of pages lines up with the same index of tabs and titles, and select assumes
     * exactly four of each.
     */
    private final LinearLayout[] pages = new LinearLayout[4];
    private final Button[] tabs = new Button[4];
    /**
     * Raw bytes of an encrypted profile that still needs its password; it is only set or cleared
     * inside main-thread posts and in onDestroy.
     */
    private byte[] pendingImport;
    /**
     * Index of the visible page, kept across recreation through the "section" key in
     * onSaveInstanceState.
     */
    private int selected;
    /**
     * The service status that the poll last wrote to the status line. The poll rewrites the line
     * only when the status differs, so import and form messages stay until it changes; start
     * clears it so that the next poll shows the new session's status.
     */
    private String shownStatus;
    private final int background = Color.rgb(7, 18, 31), ice = Color.rgb(161, 221, 255), platinum = Color.rgb(210, 222, 239);

    /**
     * Converts dp to whole pixels with the screen density, e.g. at density 2.75, 8 dp gives
     * round(22.0) = 22 px and 48 dp gives 132 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Every label made here is selectable, so status and history text can be copied.
     */
    private TextView text(String value, int size) {
        TextView result = new TextView(this);
        result.setText(value); result.setTextSize(size); result.setTextColor(platinum);
        result.setPadding(0, dp(8), 0, dp(8)); result.setTextIsSelectable(true); return result;
    }

    /**
     * Each call makes a new drawable with the given fill, corner radius and a fixed 1 dp border,
     * so no two views share one.
     */
    private GradientDrawable shape(int color, int radius) {
        GradientDrawable result = new GradientDrawable();
        result.setColor(color); result.setCornerRadius(dp(radius));
        result.setStroke(dp(1), Color.rgb(40, 67, 84)); return result;
    }

    /**
     * The click listener simply runs the given action; turning off all-caps keeps the labels in
     * their written case.
     */
    private Button button(String value, Runnable action) {
        Button result = new Button(this);
        result.setText(value); result.setAllCaps(false); result.setTextColor(ice);
        result.setTextSize(13); result.setMinHeight(dp(48));
        result.setPadding(dp(10), dp(8), dp(10), dp(8));
        result.setBackground(shape(Color.rgb(23, 49, 68), 12));
        result.setOnClickListener(view -> action.run()); return result;
    }

    /**
     * Each field fills the card's width and wraps its text's height.
     */
    private EditText field(String hint, int inputType) {
        EditText result = new EditText(this);
        result.setHint(hint); result.setSingleLine(); result.setInputType(inputType);
        result.setTextColor(Color.WHITE); result.setHintTextColor(Color.rgb(145, 174, 195));
        result.setPadding(dp(14), dp(14), dp(14), dp(14));
        result.setBackground(shape(Color.rgb(23, 49, 68), 12));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.setMargins(0, dp(6), 0, dp(6)); result.setLayoutParams(params); return result;
    }

    /**
     * Adds the new card to the container before returning it, so callers can add children to the
     * result straight away.
     */
    private LinearLayout card(LinearLayout container) {
        LinearLayout result = new LinearLayout(this);
        result.setOrientation(LinearLayout.VERTICAL);
        result.setPadding(dp(20), dp(16), dp(20), dp(16));
        result.setBackground(shape(Color.rgb(9, 24, 36), 24));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.setMargins(0, dp(10), 0, dp(10)); container.addView(result, params);
        return result;
    }

    /**
     * Shows only the chosen page and highlights its tab in white. The scroll reset is posted so it
     * runs after the new page has been laid out, not against the old height.
     */
    private void select(int index) {
        selected = index;
        for (int i = 0; i < 4; i++) {
            pages[i].setVisibility(i == index ? View.VISIBLE : View.GONE);
            tabs[i].setTextColor(i == index ? Color.WHITE : ice);
        }
        scroll.post(() -> scroll.scrollTo(0, 0));
    }

    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // FLAG_SECURE keeps this window, which holds password fields, out of screenshots and
        // screen recordings.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setStatusBarColor(background);
        getWindow().setNavigationBarColor(background);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(background);
        setContentView(root);
        // Pads the root by the system bars. The bottom uses the larger of the current and stable
        // inset, so the button rows stay above the navigation bar.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), Math.max(insets.getSystemWindowInsetBottom(), insets.getStableInsetBottom()));
            return insets;
        });
        // Asks for insets once so the listener runs after the view is attached.
        root.requestApplyInsets();
        scroll = new ScrollView(this); scroll.setFillViewport(true);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(24), dp(16), dp(24), dp(20));
        scroll.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Height 0 with weight 1 gives the scroll area all the space the action and tab rows leave
        // over, which keeps those rows pinned at the bottom.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        TextView header = text("YETI³ / CONNECTOR", 12);
        header.setTextColor(ice); header.setLetterSpacing(0.2f); content.addView(header);
        // All four pages live in one content column; select decides which one is visible.
        for (int i = 0; i < 4; i++) { pages[i] = new LinearLayout(this); pages[i].setOrientation(LinearLayout.VERTICAL); content.addView(pages[i]); }

        pages[0].addView(text("Защищённое\nсоединение", 32));
        LinearLayout connectCard = card(pages[0]);
        // The icon is looked up by name, and getIdentifier returns 0 when no drawable has that
        // name.
        ImageView logo = new ImageView(this); logo.setImageResource(getResources().getIdentifier("app_icon", "drawable", getPackageName()));
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        connectCard.addView(logo, new LinearLayout.LayoutParams(dp(96), dp(96)));
        state = text("Отключено", 20); connectCard.addView(state);
        connectCard.addView(text("Ваше защищённое пространство. SSTP · системный VPN-интерфейс.", 14));
        connectCard.addView(button("Импортировать профиль…", () -> {
            // An import would overwrite the form fields, so it is refused while the tunnel is up;
            // request code 2 brings the chosen document back in onActivityResult.
            if (TunnelService.active) { state.setText("Сначала отключите VPN"); return; }
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), 2);
        }));
        importPassword = field("Пароль файла профиля", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // setSaveEnabled(false) keeps the typed password out of saved instance state. The field
        // stays hidden until parseProfile finds an encrypted file.
        importPassword.setSaveEnabled(false); connectCard.addView(importPassword); importPassword.setVisibility(View.GONE);
        unlockImport = button("Открыть защищённый профиль", () -> {
            if (pendingImport == null) return;
            // The bytes and password are captured and the field is cleared before the background
            // parse. pendingImport is left as it is, so after a wrong password the prompt stays
            // and the user can try again.
            byte[] bytes = pendingImport; String filePassword = importPassword.getText().toString();
            importPassword.setText("");
            imports.execute(() -> parseProfile(bytes, filePassword));
        });
        connectCard.addView(unlockImport); unlockImport.setVisibility(View.GONE);
        host = field("DNS-имя сервера", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        connectCard.addView(host);
        // The port field starts at 443, which matches the default used for imported profiles.
        port = field("Порт", InputType.TYPE_CLASS_NUMBER); port.setText("443"); connectCard.addView(port);
        user = field("Имя пользователя", InputType.TYPE_CLASS_TEXT); connectCard.addView(user);
        password = field("Пароль VPN", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setSaveEnabled(false); connectCard.addView(password);
        connectCard.addView(text("Предварительная версия. Проверка сертификата обязательна. Корпоративная привязка и функциональное равенство Apple-версии ещё не завершены.", 13));

        pages[1].addView(text("Live", 32));
        live = text("Нет активного соединения", 17); card(pages[1]).addView(live);
        pages[2].addView(text("История", 32));
        history = text("История появится после первого соединения.", 15); card(pages[2]).addView(history);
        pages[3].addView(text("О программе", 32)); LinearLayout about = card(pages[3]);
        ImageView aboutLogo = new ImageView(this); aboutLogo.setImageResource(getResources().getIdentifier("app_icon", "drawable", getPackageName()));
        aboutLogo.setScaleType(ImageView.ScaleType.FIT_CENTER); about.addView(aboutLogo, new LinearLayout.LayoutParams(MATCH_PARENT, dp(240)));
        about.addView(text("YETI³ Connector\n0.3.2 Preview 4", 22));
        about.addView(text("Лёд снаружи. Защита внутри.\nНативные экраны, системный VPN и локальный журнал. Пароли не попадают в журнал и резервную копию Android.", 15));
        about.addView(button("Поддержка", () -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn-app.example/legal/app-support/")))));
        about.addView(button("Конфиденциальность", () -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn-app.example/legal/app-privacy/")))));

        LinearLayout actions = new LinearLayout(this);
        actions.setPadding(dp(20), dp(8), dp(20), dp(8));
        root.addView(actions, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        connect = button("Подключить", () -> {
            // prepare returns an intent only when the user still has to grant VPN consent. Request
            // code 1 comes back to onActivityResult and calls start on OK, and null means start
            // can run at once.
            Intent prepare = VpnService.prepare(this);
            if (prepare != null) startActivityForResult(prepare, 1); else start();
        });
        // Disconnecting only sends the action to the service; the next poll shows the new state
        // and re-enables the form.
        disconnect = button("Отключить", () -> startService(new Intent(this, TunnelService.class).setAction("disconnect")));
        actions.addView(connect, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        LinearLayout.LayoutParams second = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); second.setMargins(dp(8), 0, 0, 0);
        actions.addView(disconnect, second);

        LinearLayout tabRow = new LinearLayout(this);
        tabRow.setPadding(dp(12), dp(4), dp(12), dp(10));
        root.addView(tabRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        String[] titles = {"Подключение", "Live", "История", "О программе"};
        for (int i = 0; i < 4; i++) {
            // target is copied per iteration so each tab's lambda keeps its own index.
            final int target = i; tabs[i] = button(titles[i], () -> select(target)); tabs[i].setTextSize(11);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            params.setMargins(dp(2), 0, dp(2), 0); tabRow.addView(tabs[i], params);
        }
        // A recreated activity reopens the page saved under "section"; a fresh one opens the
        // connection page.
        select(bundle == null ? 0 : bundle.getInt("section", 0));
    }

    /**
     * Validates the form and starts the tunnel service. Any failure, including a
     * NumberFormatException from an empty or non-numeric port, ends in the catch with one shared
     * message.
     */
    private void start() {
        try {
            String server = host.getText().toString().trim(), login = user.getText().toString();
            int parsedPort = Integer.parseInt(port.getText().toString());
            if (parsedPort < 1 || parsedPort > 65535 || !server.matches("[A-Za-z0-9][A-Za-z0-9.-]{0,251}")
                    || login.isEmpty() || password.getText().length() == 0) throw new IllegalArgumentException();
            Intent intent = new Intent(this, TunnelService.class).setAction("connect")
                    .putExtra("host", server).putExtra("port", parsedPort)
                    .putExtra("user", login).putExtra("password", password.getText().toString());
            // The password field is cleared once its text is in the intent, and the connection
            // page is shown so the status is visible.
            password.setText(""); startForegroundService(intent); select(0); shownStatus = null;
        } catch (Exception ignored) { state.setText("Проверьте адрес, порт и учётные данные"); select(0); }
    }

    /**
     * Reads the whole document into memory on the import thread, then makes a first parse pass
     * with no password.
     */
    private void importProfile(Uri uri) {
        state.setText("Открываем профиль…");
        imports.execute(() -> {
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                // openInputStream can return null, and that case is treated like any other read
                // failure.
                if (input == null) throw new IOException();
                ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int count;
                while ((count = input.read(buffer)) != -1) {
                    // Profiles larger than 8 MiB are rejected
                    if (output.size() + count > 8 * 1024 * 1024) throw new IOException();
                    output.write(buffer, 0, count);
                }
                parseProfile(output.toByteArray(), null);
            } catch (Exception ignored) { importError(); }
        });
    }

    /**
     * Posted from the import thread, so it checks that the activity is still alive before touching
     * the status view.
     */
    private void importError() {
        handler.post(() -> { if (!isFinishing() && !isDestroyed()) state.setText("Не удалось открыть профиль. Проверьте файл, пароль и поддерживаемые параметры. Корпоративная привязка пока недоступна в Android Preview."); });
    }

    /**
     * Runs on the import thread. A null filePassword means the first pass straight from the file.
     * Every failure, from bad JSON to a failed decrypt or a failed check, goes to the single
     * importError message.
     */
    private void parseProfile(byte[] rawData, String filePassword) {
        try {
            // nextValue can give an object, an array or a plain value; a plain value fails later
            // at the array cast and is caught like any other error.
            Object top = new JSONTokener(new String(rawData, StandardCharsets.UTF_8)).nextValue();
            JSONObject encrypted = top instanceof JSONObject ? (JSONObject) top : null;
            // A file counts as encrypted only when its top object has format "yeti3-encrypted";
            // any other JSON is read as a plain profile.
            boolean encryptedFile = encrypted != null && "yeti3-encrypted".equals(encrypted.optString("format"));
            if (encryptedFile) {
                // Versions 1 and 2 are both accepted and take the same path below.
                int version = encrypted.getInt("version");
                if (version != 1 && version != 2) throw new IOException();
                // Without a password, keep the file and ask the user for one
                if (filePassword == null) {
                    handler.post(() -> {
                        if (isFinishing() || isDestroyed()) return;
                        pendingImport = rawData; importPassword.setVisibility(View.VISIBLE); unlockImport.setVisibility(View.VISIBLE);
                        state.setText("Введите пароль защищённого файла профиля.");
                    });
                    return;
                }
                // The field lengths are checked after decoding and before decryption: a 16-byte
                // salt, a 12-byte nonce and at least 16 bytes of ciphertext.
                byte[] salt = Base64.decode(encrypted.getString("salt"), Base64.DEFAULT);
                byte[] nonce = Base64.decode(encrypted.getString("nonce"), Base64.DEFAULT);
                byte[] encryptedBytes = Base64.decode(encrypted.getString("ciphertext"), Base64.DEFAULT);
                if (salt.length != 16 || nonce.length != 12 || encryptedBytes.length < 16) throw new IOException();
                // If ProfileCrypto.decrypt throws, for example on a wrong password, the import
                // ends in importError while pendingImport and the prompt stay in place.
                byte[] plain = ProfileCrypto.decrypt(filePassword, salt, nonce, encryptedBytes);
                top = new JSONTokener(new String(plain, StandardCharsets.UTF_8)).nextValue();
                // The decrypted byte array is zeroed as soon as it has been parsed.
                Arrays.fill(plain, (byte) 0);
            }

            // Three layouts are accepted: an object with a "profiles" array, a bare profile
            // object, or a top-level array. Only the first entry is ever used.
            JSONObject exportItem = top instanceof JSONObject object
                    ? (object.has("profiles") ? object.getJSONArray("profiles").getJSONObject(0) : object)
                    : ((JSONArray) top).getJSONObject(0);
            // Profile fields may sit under a "profile" key or directly in the item; "secret" is
            // still read from the item itself.
            JSONObject profile = exportItem.optJSONObject("profile") == null ? exportItem : exportItem.getJSONObject("profile");
            JSONObject protocolOptions = profile.optJSONObject("protocol_options");
            // Only plain SSTP profiles without corporate binding or extra options are supported
            if ((profile.has("corporate") && !profile.isNull("corporate"))
                    || !profile.optString("protocol", "Sstp").equalsIgnoreCase("sstp")) throw new IOException();
            if (protocolOptions != null) {
                for (Iterator<String> keys = protocolOptions.keys(); keys.hasNext();) {
                    Object value = protocolOptions.get(keys.next());
                    // Every protocol option must be null, false, an empty string or an empty
                    // array, e.g. {"a":false,"b":[]} passes but {"a":0} fails because 0 is not
                    // Boolean.FALSE.
                    if (value != JSONObject.NULL && !Boolean.FALSE.equals(value) && !"".equals(value)
                            && !(value instanceof JSONArray array && array.length() == 0)) throw new IOException();
                }
            }
            if (profile.has("sstp_options") && !profile.isNull("sstp_options")) throw new IOException();
            String importedHost = profile.getString("host"), importedUser = profile.getString("username");
            // The VPN password is taken only from encrypted files; a plain file always leaves the
            // password empty, so the user has to type it.
            String importedPassword = encryptedFile ? exportItem.optString("secret", "") : "";
            int importedPort = profile.optInt("port", 443);
            // The host and port get the same checks as start, so a profile that passes here also
            // passes when connecting.
            if (!importedHost.matches("[A-Za-z0-9][A-Za-z0-9.-]{0,251}") || importedPort < 1 || importedPort > 65535) throw new IOException();
            // Applied on the main thread: this hides the password prompt, drops the held bytes and
            // fills the form.
            handler.post(() -> {
                if (isFinishing() || isDestroyed()) return;
                pendingImport = null; importPassword.setVisibility(View.GONE); unlockImport.setVisibility(View.GONE);
                host.setText(importedHost); user.setText(importedUser); port.setText(String.valueOf(importedPort)); password.setText(importedPassword);
                state.setText("Профиль открыт. " + (importedPassword.isEmpty() ? "Введите пароль VPN и подключитесь." : "Можно подключиться."));
            });
        } catch (Exception ignored) { importError(); }
    }

    /**
     * Rebuilds the History page from a JSON array stored under "history" in the
     * "connector-sessions" preferences, one block per entry. Missing numbers read as 0, and a
     * corrupt array shows an error line instead.
     */
    private void renderHistory() {
        try {
            JSONArray items = new JSONArray(getSharedPreferences("connector-sessions", MODE_PRIVATE).getString("history", "[]"));
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                builder.append(item.optString("host")).append("\n").append(DateFormat.format("dd.MM.yyyy HH:mm", item.optLong("started")))
                        .append(" · получено ").append(item.optLong("received")).append(" · отправлено ").append(item.optLong("sent")).append(" байт\n\n");
            }
            history.setText(builder.length() == 0 ? "История появится после первого соединения." : builder.toString());
        } catch (JSONException ignored) { history.setText("Не удалось прочитать локальную историю."); }
    }

    /**
     * Request 1 is VPN consent and request 2 is the document picker; canceled results are ignored.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 1 && result == RESULT_OK) start();
        if (request == 2 && result == RESULT_OK && data != null && data.getData() != null) importProfile(data.getData());
    }

    @Override protected void onSaveInstanceState(Bundle outState) { outState.putInt("section", selected); super.onSaveInstanceState(outState); }

    /**
     * Reads TunnelService's static fields, shows the status when it has changed, locks the four form
     * fields while a tunnel is active, and redraws the Live and History pages. It then schedules
     * itself again 750 ms later, so it keeps running until removed.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (!TunnelService.status.equals(shownStatus)) state.setText(shownStatus = TunnelService.status); connect.setEnabled(!TunnelService.active); disconnect.setEnabled(TunnelService.active);
            EditText[] editable = {host, user, password, port};
            for (EditText item : editable) item.setEnabled(!TunnelService.active);
            // Elapsed time is whole seconds, e.g. connectedAt 90,500 ms ago gives 90 s. The max
            // keeps it at 0 if the clock runs behind connectedAt, and a zero connectedAt shows the
            // last session with no timer.
            long seconds = TunnelService.connectedAt > 0 ? Math.max(0, (System.currentTimeMillis() - TunnelService.connectedAt) / 1000) : 0;
            String timer = TunnelService.connectedAt > 0 ? " · " + seconds + " с" : "";
            live.setText((TunnelService.connectedAt > 0 ? "Текущая сессия" : "Последняя сессия") + " · " + TunnelService.status + timer
                    + "\n\nПолучено: " + TunnelService.receivedBytes.get() + " байт\nОтправлено: " + TunnelService.sentBytes.get()
                    + " байт\n\nСчётчики относятся только к пакетам системного VPN-интерфейса этого приложения.");
            renderHistory();
            handler.postDelayed(this, 750);
        }
    };
    /**
     * The poll only runs while the activity is in the foreground; onPause removes it.
     */
    @Override protected void onResume() { super.onResume(); handler.post(poll); }
    @Override protected void onPause() { handler.removeCallbacks(poll); super.onPause(); }
    /**
     * Clears every queued post, drops the held encrypted bytes and interrupts any import still
     * running, so no late result reaches the destroyed views.
     */
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); pendingImport = null; imports.shutdownNow(); super.onDestroy(); }
}
