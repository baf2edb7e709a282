/*
 * Runs a foreground VPN service backed by a native tunnel library. onStartCommand resets shared
 * state, posts a notification and queues connect on the single control thread, which opens the
 * native session, builds the interface from its JSON reply and starts one pump thread per
 * direction. Every stop path sets stopping and queues cleanup on that thread, so connect and
 * cleanup never overlap. The read/write lock guards the native handle: the pumps read it, while
 * start and teardown write it.
 */
package ru.zennoto.connector;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TunnelService extends VpnService {
    /**
     * These statics are read by other classes and written by service and pump threads, so they are
     * volatile or atomic.
     */
    public static volatile String status = "Отключено";
    public static volatile boolean active = false;
    public static volatile String lastFailure = "";
    public static volatile long connectedAt = 0L;
    public static final AtomicLong receivedBytes = new AtomicLong();
    public static final AtomicLong sentBytes = new AtomicLong();

    static { System.loadLibrary("yeti3_android"); }

    private final ExecutorService control = Executors.newSingleThreadExecutor();
    private final ReentrantReadWriteLock gate = new ReentrantReadWriteLock();
    /**
     * Starts true so a service with no session counts as stopped; it is cleared only when a
     * connect is accepted.
     */
    private final AtomicBoolean stopping = new AtomicBoolean(true);
    private ParcelFileDescriptor tun;
    /**
     * Native session pointer, where 0 means none. It is read under gate's read lock and replaced
     * under its write lock.
     */
    private long handle;
    private Thread inbound;
    private Thread outbound;
    private String sessionHost;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent (service restart) or the notification's disconnect action tears the
        // session down instead of connecting.
        if (intent == null || "disconnect".equals(intent.getAction())) {
            requestStop();
            return START_NOT_STICKY;
        }
        // Only one session runs at a time; a start while active is ignored.
        if (active) return START_NOT_STICKY;
        active = true;
        lastFailure = "";
        stopping.set(false);
        receivedBytes.set(0L);
        sentBytes.set(0L);
        connectedAt = 0L;
        sessionHost = intent.getStringExtra("host");
        status = "Подключение SSTP…";
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("vpn", "VPN-подключение",
            NotificationManager.IMPORTANCE_LOW));
        Intent disconnect = new Intent(this, TunnelService.class).setAction("disconnect");
        PendingIntent stop = PendingIntent.getService(this, 1, disconnect,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(this, "vpn")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("YETI³ Connector")
            .setContentText("SSTP · защищённый сетевой интерфейс")
            .setOngoing(true)
            .addAction(new Notification.Action.Builder(null, "Отключить", stop).build())
            .build();
        startForeground(1, notification);
        final String host = intent.getStringExtra("host");
        final String user = intent.getStringExtra("user");
        final String password = intent.getStringExtra("password");
        final int port = intent.getIntExtra("port", 443);
        // The password is already copied into a local for the task, so it is dropped from the
        // intent.
        intent.removeExtra("password");
        control.execute(() -> connect(host, port, user, password));
        return START_NOT_STICKY;
    }

    private void connect(String host, int port, String user, String password) {
        try {
            // The host must be a letter or digit followed by up to 252 letters, digits, dots or
            // hyphens, for 253 chars at most; a leading hyphen or any colon is rejected.
            if (host == null || user == null || password == null || !host.matches("[A-Za-z0-9][A-Za-z0-9.-]{0,252}"))
                throw new IOException("Некорректный профиль");
            // Loads the device's system CA store and passes every certificate, DER-encoded, to
            // native code as trust roots.
            KeyStore systemTrust = KeyStore.getInstance("AndroidCAStore");
            systemTrust.load(null);
            List<byte[]> trustedRoots = new ArrayList<>();
            Enumeration<String> aliases = systemTrust.aliases();
            while (aliases.hasMoreElements()) trustedRoots.add(systemTrust.getCertificate(aliases.nextElement()).getEncoded());

            StringBuilder configurationJson = new StringBuilder();
            // The write lock keeps the pumps out until the handle is published; startNative fills
            // configurationJson with the session settings.
            gate.writeLock().lock();
            try { handle = startNative(host, port, user, password, trustedRoots.toArray(new byte[0][]), configurationJson); }
            finally { gate.writeLock().unlock(); }
            // A stop requested during the handshake wins: cleanup closes the fresh native session
            // instead of building the interface.
            if (stopping.get()) { cleanup(); return; }

            JSONObject session = new JSONObject(configurationJson.toString());
            // A single /32 address with a default route sends all IPv4 traffic through the tunnel;
            // blocking mode lets the pumps use plain blocking reads.
            Builder builder = new Builder().setSession("YETI³ SSTP").setMtu(1400).setBlocking(true)
                .addAddress(session.getString("address"), 32).addRoute("0.0.0.0", 0);
            JSONArray dns = session.getJSONArray("dns");
            if (dns.length() == 0) throw new IOException("Сервер не передал DNS");
            for (int i = 0; i < dns.length(); i++) builder.addDnsServer(dns.getString(i));
            tun = builder.establish();
            if (tun == null) throw new IOException("Разрешение VPN отозвано");
            if (stopping.get()) { cleanup(); return; }
            // A nonzero connectedAt marks a session that got this far and makes cleanup record it
            // in history.
            connectedAt = System.currentTimeMillis();

            status = "SSTP активен · " + session.getString("address");
            FileInputStream in = new FileInputStream(tun.getFileDescriptor());
            FileOutputStream out = new FileOutputStream(tun.getFileDescriptor());
            outbound = new Thread(() -> {
                // 65535 bytes fits any IP packet, so one read returns one whole packet.
                byte[] packet = new byte[65535];
                try {
                    while (!stopping.get()) {
                        int length = in.read(packet);
                        if (length < 0) return;
                        // The read lock lets both pumps use the handle at once while keeping
                        // cleanup from freeing it mid-call.
                        gate.readLock().lock();
                        try {
                            if (handle != 0 && !stopping.get()) {
                                sendNative(handle, packet, length);
                                sentBytes.addAndGet(length);
                            }
                        } finally { gate.readLock().unlock(); }
                    }
                } catch (IOException e) { if (!stopping.get()) { lastFailure = e.toString(); transportFailed(); } }
            }, "yeti3-tun-send");
            inbound = new Thread(() -> {
                try {
                    while (!stopping.get()) {
                        byte[] packet;
                        gate.readLock().lock();
                        try {
                            // Handle 0 means the session is gone; a null packet is skipped and the
                            // loop re-checks stopping.
                            packet = handle == 0 ? null : readNative(handle);
                        } finally { gate.readLock().unlock(); }
                        if (packet != null) {
                            out.write(packet);
                            receivedBytes.addAndGet(packet.length);
                        }
                    }
                } catch (IOException e) { if (!stopping.get()) { lastFailure = e.toString(); transportFailed(); } }
            }, "yeti3-tun-receive");
            outbound.start();
            inbound.start();
        } catch (Exception e) {
            lastFailure = e.toString();
            status = "Подключение не выполнено: проверьте сертификат, сервер и учётные данные";
            stopping.set(true);
            cleanup();
        }
    }

    private void transportFailed() {
        status = "Соединение потеряно";
        requestStop();
    }

    private void requestStop() {
        stopping.set(true);
        // Cleanup runs on the control thread after any connect still in progress, never on the
        // caller's thread.
        control.execute(this::cleanup);
    }

    private void cleanup() {
        stopping.set(true);
        if (tun != null) { try { tun.close(); } catch (IOException ignored) {} tun = null; }
        gate.writeLock().lock();
        try {
            // The handle is zeroed under the write lock, so once the lock is released no pump can
            // pass it to native code again, and stopNative runs once per handle.
            long pending = handle;
            handle = 0;
            if (pending != 0) stopNative(pending);
        } finally { gate.writeLock().unlock(); }
        for (Thread worker : new Thread[] { outbound, inbound }) {
            if (worker != null) {
                worker.interrupt();
                // Waits up to 1.5 s per pump; a pump still blocked after that is left running with
                // handle already 0.
                try { worker.join(1500); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
        }
        outbound = null; inbound = null; active = false;
        if (connectedAt > 0) {
            try {
                SharedPreferences prefs = getSharedPreferences("connector-sessions", MODE_PRIVATE);
                // History is kept newest first: the new record, then at most 99 older ones, for
                // 100 in total.
                JSONArray previous = new JSONArray(prefs.getString("history", "[]"));
                JSONArray next = new JSONArray().put(new JSONObject()
                    .put("host", sessionHost == null ? "" : sessionHost)
                    .put("started", connectedAt)
                    .put("ended", System.currentTimeMillis())
                    .put("received", receivedBytes.get())
                    .put("sent", sentBytes.get()));
                for (int i = 0; i < previous.length() && i < 99; i++) next.put(previous.getJSONObject(i));
                prefs.edit().putString("history", next.toString()).apply();
            } catch (JSONException ignored) {}
            connectedAt = 0L;
        }
        // Only the connecting or connected status is reset; failure messages stay visible after
        // teardown.
        if (status.startsWith("SSTP") || status.startsWith("Подключение SSTP")) status = "Отключено";
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override public void onRevoke() { requestStop(); }
    /**
     * Queues a last cleanup before shutdown, which lets tasks already queued finish.
     */
    @Override public void onDestroy() { stopping.set(true); control.execute(this::cleanup); control.shutdown(); super.onDestroy(); }

    private native long startNative(String host, int port, String user, String password, byte[][] roots,
        StringBuilder configuration) throws IOException;
    private native byte[] readNative(long handle) throws IOException;
    private native void sendNative(long handle, byte[] packet, int length) throws IOException;
    private native void stopNative(long handle);
}
