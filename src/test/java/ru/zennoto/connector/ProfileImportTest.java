/*
 * Checks profile import through the Connection card. A temp file is handed to the activity as the
 * document picker's result, and the status line is read back once the background import posts its
 * message. pick drives one import and settle waits for its message; form joins the host, port,
 * user and VPN password fields into one string for comparison. The tests cover plain profiles in
 * three JSON layouts, refusals that leave the earlier form untouched, and a protected file that
 * opens only after its file password is entered.
 */
package ru.zennoto.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zennoto.connector.MainActivityTest.connectCard;
import static ru.zennoto.connector.MainActivityTest.find;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ProfileImportTest {
    /**
     * The one message every refusal shows, whether the cause is bad JSON, an unsupported option,
     * an unknown version or a wrong file password.
     */
    private static final String REFUSED = "Не удалось открыть профиль. Проверьте файл, пароль и поддерживаемые параметры. Корпоративная привязка пока недоступна в Android Preview.";
    private MainActivity activity;
    /**
     * The status line, the Connection card's second child, which pick and settle read.
     */
    private TextView state;

    @Before public void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        state = (TextView) connectCard(activity).getChildAt(1);
    }

    private TextView view(String text) { return find(activity.getWindow().getDecorView(), text); }

    /** Waits for the import thread's message, then lets the next poll run, which must leave it shown. */
    private String settle() throws Exception {
        // The loop ends on any change from the current text, so a message equal to the one already
        // shown never ends it and fails at the 400-round limit.
        String before = state.getText().toString();
        for (int round = 0; state.getText().toString().equals(before); round++) {
            assertTrue("timed out", round < 400);
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A further 750 ms of looper time lets the periodic refresh run; the text is read after
        // it, so a message the refresh overwrote would fail the comparison.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        return state.getText().toString();
    }

    /** Picks a document with the given content in the document picker and returns the import's message. */
    private String pick(byte[] content) throws Exception {
        File file = File.createTempFile("profile", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), content);
        view("Импортировать профиль…").performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // Delivers the file URI as the user's choice; the status must switch to the opening text
        // at once, before the import thread has finished.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("Открываем профиль…", state.getText().toString());
        return settle();
    }

    private String pick(String content) throws Exception { return pick(content.getBytes(StandardCharsets.UTF_8)); }

    private String form() {
        // Builds "host:port user [password]"; the first accepted profile gives a.example:4443 ann
        // [], because a plain profile's secret does not reach the password field.
        return view("DNS-имя сервера").getText() + ":" + view("Порт").getText() + " " + view("Имя пользователя").getText() + " [" + view("Пароль VPN").getText() + "]";
    }

    @Test public void plainProfilesInThreeLayoutsAndRefusals() throws Exception {
        String[][] accepted = {
            {"{\"profiles\":[{\"profile\":{\"host\":\"a.example\",\"port\":4443,\"username\":\"ann\",\"protocol\":\"Sstp\","
                + "\"protocol_options\":{\"a\":null,\"b\":false,\"c\":\"\",\"d\":[]}},\"secret\":\"ignored\"}]}", "a.example:4443 ann []"},
            {"{\"host\":\"b.example\",\"username\":\"bob\"}", "b.example:443 bob []"},
            {"[{\"host\":\"c.example\",\"port\":1,\"username\":\"cy\"}]", "c.example:1 cy []"},
        };
        // The three layouts are a profiles list of wrapped entries, a bare object and a bare
        // array; the bare object has no port and shows 443.
        for (String[] profile : accepted) {
            assertEquals("Профиль открыт. Введите пароль VPN и подключитесь.", pick(profile[0]));
            assertEquals(profile[1], form());
        }
        String[] refused = {
            "{\"host\":\"d.example\",\"username\":\"u\",\"corporate\":{}}",
            "{\"host\":\"d.example\",\"username\":\"u\",\"protocol\":\"OpenVpn\"}",
            "{\"host\":\"d.example\",\"username\":\"u\",\"protocol_options\":{\"a\":0}}",
            "{\"host\":\"d.example\",\"username\":\"u\",\"sstp_options\":{}}",
            "{\"host\":\"-d.example\",\"username\":\"u\"}",
            "{\"host\":\"d.example\",\"username\":\"u\",\"port\":65536}",
            "not json",
        };
        // The profile text is the assertion message, so a failure names the input that was not
        // refused.
        for (String profile : refused) assertEquals(profile, REFUSED, pick(profile));
        // large is a valid profile padded with spaces to one byte past 8 MiB, so only its size can
        // cause the refusal.
        byte[] valid = "{\"host\":\"d.example\",\"username\":\"u\"}".getBytes(StandardCharsets.UTF_8), large = new byte[8 * 1024 * 1024 + 1];
        Arrays.fill(large, (byte) ' ');
        System.arraycopy(valid, 0, large, 0, valid.length);
        assertEquals(REFUSED, pick(large));
        // After all the refusals the form still holds the last accepted profile, c.example:1 cy.
        assertEquals("c.example:1 cy []", form());
    }

    /**
     * Derives a 256-bit key with PBKDF2-HMAC-SHA256 from the password, a random 16-byte salt and
     * 600000 iterations, then seals the profile with AES-GCM under a random 12-byte nonce and a
     * 128-bit tag; salt, nonce and ciphertext go into JSON as standard Base64 beside the version.
     */
    private static String encrypted(int version, String password, String profile) throws Exception {
        byte[] salt = new byte[16], nonce = new byte[12];
        new SecureRandom().nextBytes(salt);
        new SecureRandom().nextBytes(nonce);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 600_000, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        Base64.Encoder base64 = Base64.getEncoder();
        return "{\"format\":\"yeti3-encrypted\",\"version\":" + version + ",\"salt\":\"" + base64.encodeToString(salt) + "\",\"nonce\":\""
            + base64.encodeToString(nonce) + "\",\"ciphertext\":\"" + base64.encodeToString(cipher.doFinal(profile.getBytes(StandardCharsets.UTF_8))) + "\"}";
    }

    @Test public void encryptedProfileAsksForItsPassword() throws Exception {
        String profile = "{\"profiles\":[{\"profile\":{\"host\":\"e.example\",\"port\":8443,\"username\":\"eve\"},\"secret\":\"vpn-pass\"}]}";
        TextView filePassword = view("Пароль файла профиля"), unlock = view("Открыть защищённый профиль");
        // Version 3 is refused outright and the file password field stays hidden; version 2 asks
        // for the password instead.
        assertEquals(REFUSED, pick(encrypted(3, "frost", profile)));
        assertEquals(View.GONE, filePassword.getVisibility());

        assertEquals("Введите пароль защищённого файла профиля.", pick(encrypted(2, "frost", profile)));
        assertEquals(View.VISIBLE, filePassword.getVisibility());
        filePassword.setText("thaw");
        unlock.performClick();
        // A wrong file password gives the same refusal text, and the unlock button stays shown for
        // another attempt.
        assertEquals(REFUSED, settle());
        assertEquals(View.VISIBLE, unlock.getVisibility());

        filePassword.setText("frost");
        unlock.performClick();
        // With the right password the profile's secret fills the VPN password field, unlike the
        // plain case, and both password controls are hidden.
        assertEquals("Профиль открыт. Можно подключиться.", settle());
        assertEquals(View.GONE, filePassword.getVisibility());
        assertEquals(View.GONE, unlock.getVisibility());
        assertEquals("e.example:8443 eve [vpn-pass]", form());
    }
}
