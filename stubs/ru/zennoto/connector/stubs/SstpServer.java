/*
 * Stand-in for the SSTP server, speaking the framing that stubs/yeti3_android.c describes: on
 * loopback only, it closes a session whose user or password is wrong, answers a right one with
 * its session settings, then sends every packet back to its sender, as a network that answers by
 * echo. Run by hand: java -cp target/test-classes ru.zennoto.connector.stubs.SstpServer PORT USER PASSWORD
 */
package ru.zennoto.connector.stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class SstpServer implements AutoCloseable {
    private static final String SETTINGS = "{\"address\":\"10.8.0.2\",\"dns\":[\"10.8.0.1\"]}";

    private final ServerSocket listener;
    private final String user, password;
    private final Set<Socket> sessions = ConcurrentHashMap.newKeySet();

    /** Port 0 takes a free one. */
    public SstpServer(int port, String user, String password) throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.user = user; this.password = password;
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket session = listener.accept();
                    sessions.add(session);
                    new Thread(() -> serve(session), "sstp-session").start();
                }
            } catch (IOException closed) { }
        }, "sstp-accept");
        acceptor.start();
    }

    public int port() { return listener.getLocalPort(); }

    private void serve(Socket session) {
        try (session) {
            DataInputStream in = new DataInputStream(session.getInputStream());
            DataOutputStream out = new DataOutputStream(session.getOutputStream());
            if (!user.equals(text(frame(in))) || !password.equals(text(frame(in)))) return;
            out.write((SETTINGS + "\n").getBytes(StandardCharsets.UTF_8));
            while (true) {
                byte[] packet = frame(in);
                out.writeShort(packet.length); out.write(packet); out.flush();
            }
        } catch (IOException ended) {
        } finally { sessions.remove(session); }
    }

    private static byte[] frame(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readUnsignedShort()];
        in.readFully(bytes);
        return bytes;
    }

    private static String text(byte[] bytes) { return new String(bytes, StandardCharsets.UTF_8); }

    /** Stops listening and drops every open session. */
    @Override public void close() throws IOException {
        listener.close();
        for (Socket session : sessions) session.close();
    }

    public static void main(String[] args) throws IOException {
        SstpServer server = new SstpServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("SSTP stand-in on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.port());
    }
}
