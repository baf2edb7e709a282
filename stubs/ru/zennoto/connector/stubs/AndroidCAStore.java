/*
 * Stand-in for the device's CA store: a java.security provider that serves the key store type
 * "AndroidCAStore" with the JDK's own CA certificates. Android installs its store at boot; here
 * Robolectric installs this provider as it sets up each run's application, through the plug-in
 * named in META-INF/services.
 */
package ru.zennoto.connector.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public final class AndroidCAStore extends Provider implements TestEnvironmentLifecyclePlugin {
    public AndroidCAStore() {
        super("AndroidCAStore", "1.0", "The JDK's CA certificates as the device's CA store");
        put("KeyStore.AndroidCAStore", Store.class.getName());
    }

    @Override public void onSetupApplicationState() { Security.addProvider(this); }

    /** Load fills it from the JDK's cacerts, whatever stream it is given. */
    public static final class Store extends KeyStoreSpi {
        private final Map<String, Certificate> certificates = new LinkedHashMap<>();

        @Override public void engineLoad(InputStream stream, char[] password) throws IOException {
            try (InputStream in = Files.newInputStream(Path.of(System.getProperty("java.home"), "lib", "security", "cacerts"))) {
                KeyStore jdk = KeyStore.getInstance(KeyStore.getDefaultType());
                jdk.load(in, null);
                for (String alias : Collections.list(jdk.aliases())) certificates.put(alias, jdk.getCertificate(alias));
            } catch (Exception e) { throw new IOException(e); }
        }

        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(certificates.keySet()); }
        @Override public Certificate engineGetCertificate(String alias) { return certificates.get(alias); }
        // Only load, aliases and getCertificate are called; the rest of the store is not served.
        @Override public boolean engineContainsAlias(String alias) { throw new UnsupportedOperationException(); }
        @Override public int engineSize() { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsCertificateEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsKeyEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public Key engineGetKey(String alias, char[] password) { throw new UnsupportedOperationException(); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { throw new UnsupportedOperationException(); }
        @Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
        @Override public String engineGetCertificateAlias(Certificate certificate) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate certificate) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }
}
