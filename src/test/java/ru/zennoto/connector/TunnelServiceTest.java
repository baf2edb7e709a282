/*
 * Runs whole VPN sessions against the loopback SstpServer, with ShadowVpnServiceBuilder serving as
 * the TUN interface. connect fills the form and grants consent, deliver passes each started
 * service intent to one TunnelService built on first use, and the tests then wait on
 * TunnelService's static status, active and connectedAt fields and on the texts the activity polls
 * onto the screen. The tests cover a session that echoes a packet and records history, refused
 * input and failed logins, and three ways a session ends. close destroys the service and waits for
 * active to drop before stopping the server.
 */
package ru.zennoto.connector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zennoto.connector.MainActivityTest.find;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import ru.zennoto.connector.stubs.ShadowVpnServiceBuilder;
import ru.zennoto.connector.stubs.SstpServer;

@RunWith(RobolectricTestRunner.class)
public class TunnelServiceTest {
    /**
     * A new server per test on a free port, accepting one user and password.
     */
    private SstpServer server;
    private MainActivity activity;
    /**
     * Kept across connect and disconnect so the After step can destroy whatever service was
     * started.
     */
    private ServiceController<TunnelService> service;

    @Before public void open() throws Exception {
        server = new SstpServer(0, "yeti", "s3cret");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After public void close() throws Exception {
        if (service != null) service.destroy();
        await(() -> !TunnelService.active);
        server.close();
    }

    /** Bounded wait, about ten seconds; each round lets the main looper run the poll. */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int round = 0; !condition.call(); round++) {
            // The message carries the service's status and last failure, so a timeout shows where
            // the session stopped.
            assertTrue("timed out: " + TunnelService.status + " " + TunnelService.lastFailure, round < 400);
            // The 750 ms of looper time lets scheduled polls run; the 25 ms real sleep is what
            // gives the session threads time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
            Thread.sleep(25);
        }
    }

    private TextView view(String text) { return find(activity.getWindow().getDecorView(), text); }

    /**
     * Waits until the service's status starts with the given text and its session runs, under
     * "SSTP активен", or has been cleaned up, under any other status; then lets one poll show it.
     */
    private void awaitStatus(String status) throws Exception {
        boolean running = status.startsWith("SSTP активен");
        await(() -> TunnelService.status.startsWith(status) && TunnelService.active == running && TunnelService.connectedAt > 0 == running);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        // view returns null when the text is absent, so the status must be shown on screen, not
        // only set in the field.
        assertNotNull(view(status));
    }

    /** Plays Android's part: delivers the next service intent that the app started. */
    private boolean deliver() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) return false;
        // The service is created with the first intent only; later intents reach the same instance
        // through withIntent and startCommand.
        if (service == null) service = Robolectric.buildService(TunnelService.class, intent).create();
        service.withIntent(intent).startCommand(0, 1);
        return true;
    }

    /** Fills the form, taps Connect, grants VPN consent and delivers the service's start, if any. */
    private boolean connect(String host, String port, String user, String password) {
        view("DNS-имя сервера").setText(host);
        view("Порт").setText(port);
        view("Имя пользователя").setText(user);
        view("Пароль VPN").setText(password);
        view("Подключить").performClick();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 1 is the VPN consent request; RESULT_OK with no data stands for the user's
        // approval.
        assertEquals(1, consent.requestCode);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        // Returns false when no service start was recorded, which is how refused form input shows.
        return deliver();
    }

    private SharedPreferences history() { return activity.getSharedPreferences("connector-sessions", Activity.MODE_PRIVATE); }

    @Test public void connectPumpLiveDisconnectHistory() throws Exception {
        JSONArray older = new JSONArray();
        // With 100 older entries, the list after the session still has 100 and ends with older98,
        // while the screen shows the new session first, so the entry at the end is dropped.
        for (int i = 0; i < 100; i++) older.put(new JSONObject().put("host", "older" + i));
        history().edit().putString("history", older.toString()).commit();

        assertTrue(connect("localhost", String.valueOf(server.port()), "yeti", "s3cret"));
        awaitStatus("SSTP активен · 10.8.0.2");
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.established();
        assertEquals(List.of("10.8.0.2/32"), tun.addresses);
        assertEquals(List.of("0.0.0.0/0"), tun.routes);
        assertEquals(List.of("10.8.0.1"), tun.dnsServers);
        view("Импортировать профиль…").performClick();
        assertNotNull(view("Сначала отключите VPN"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        ParcelFileDescriptor device = ShadowVpnServiceBuilder.device();
        byte[] packet = {0x45, 0, 0, 20, 0, 1, 0, 0, 64, 1, 0, 0, 10, 8, 0, 2, 10, 8, 0, 1};
        // The packet goes in at the device end of the socket pair, through the service to the
        // server, and comes back because the server echoes every frame.
        new FileOutputStream(device.getFileDescriptor()).write(packet);
        FileInputStream in = new FileInputStream(device.getFileDescriptor());
        await(() -> in.available() > 0);
        byte[] echo = new byte[100];
        // All 20 bytes come back in one read, so the packet arrives whole.
        assertEquals(20, in.read(echo));
        assertArrayEquals(packet, Arrays.copyOf(echo, 20));
        // Both counters read 20: the one packet sent and its echo, counted in bytes.
        await(() -> view("Получено: 20 байт\nОтправлено: 20 байт") != null);
        // The live card begins with the current session's status and address, followed by more
        // text after the last separator.
        assertTrue(view("Получено: 20 байт").getText().toString().startsWith("Текущая сессия · SSTP активен · 10.8.0.2 · "));

        view("Отключить").performClick();
        assertTrue(deliver());
        awaitStatus("Отключено");
        JSONArray recorded = new JSONArray(history().getString("history", ""));
        assertEquals(100, recorded.length());
        assertEquals("older98", recorded.getJSONObject(99).getString("host"));
        assertTrue(view("older0").getText().toString().startsWith("localhost\n"));
        // The finished session's history entry shows its received and sent byte counts.
        assertNotNull(view("получено 20 · отправлено 20 байт"));
    }

    @Test public void badInputRefusedSessionsAndCorruptHistory() throws Exception {
        String port = String.valueOf(server.port());
        // An empty password and a port above 65535 are both refused before any service starts; the
        // form error appears after a poll.
        for (String[] form : new String[][] {{port, ""}, {"70000", "s3cret"}}) {
            assertFalse(connect("localhost", form[0], "yeti", form[1]));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
            assertNotNull(view("Проверьте адрес, порт и учётные данные"));
        }
        assertTrue(connect("localhost", port, "yeti", "wrong"));
        awaitStatus("Подключение не выполнено: проверьте сертификат, сервер и учётные данные");
        // With the server closed nothing listens on the port, so the attempt fails at the
        // transport, yet it shows the same failure status as the wrong password.
        server.close();
        assertTrue(connect("localhost", port, "yeti", "s3cret"));
        awaitStatus("Подключение не выполнено: проверьте сертификат, сервер и учётные данные");

        // Unparseable history JSON written while the activity runs must show the read error on a
        // later poll, without a restart.
        history().edit().putString("history", "{").commit();
        await(() -> view("Не удалось прочитать локальную историю.") != null);
    }

    @Test public void notificationActionRevokeAndLostTransportEndTheSession() throws Exception {
        String port = String.valueOf(server.port());
        assertTrue(connect("localhost", port, "yeti", "s3cret"));
        awaitStatus("SSTP активен");
        // The foreground notification's first action disconnects; sending its PendingIntent starts
        // the service again, and deliver passes that intent on.
        Notification.Action action = shadowOf(service.get()).getLastForegroundNotification().actions[0];
        assertEquals("Отключить", action.title);
        action.actionIntent.send();
        assertTrue(deliver());
        awaitStatus("Отключено");
        assertNotNull(view("Последняя сессия · Отключено"));

        assertTrue(connect("localhost", port, "yeti", "s3cret"));
        awaitStatus("SSTP активен");
        // onRevoke is called directly, as the system does when VPN permission is withdrawn, and
        // must end the session like a disconnect.
        service.get().onRevoke();
        awaitStatus("Отключено");
        assertNotNull(view("Последняя сессия · Отключено"));

        assertTrue(connect("localhost", port, "yeti", "s3cret"));
        awaitStatus("SSTP активен");
        // Closing the server drops the open session, so the service sees its transport end without
        // a user request and reports the lost connection.
        server.close();
        awaitStatus("Соединение потеряно");
        assertNotNull(view("Последняя сессия · Соединение потеряно"));
    }
}
