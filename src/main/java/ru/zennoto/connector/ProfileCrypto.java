/*
 * Decrypts a password-protected blob. A 256-bit key is derived from the password and salt with
 * PBKDF2-HMAC-SHA256, then used for AES-GCM decryption, which also checks the 128-bit tag and
 * throws if it does not match.
 */
package ru.zennoto.connector;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class ProfileCrypto {
    private ProfileCrypto() {}

    public static byte[] decrypt(String password, byte[] salt, byte[] iv, byte[] ciphertext) throws GeneralSecurityException {
        // Rejects malformed input before the costly key derivation: the salt must be 16 bytes, the
        // GCM nonce 12 bytes, and the ciphertext at least 16 bytes (the tag alone) and at most 8
        // MiB.
        if (salt.length != 16 || iv.length != 12 || ciphertext.length < 16 || ciphertext.length > 8_388_608) {
            throw new GeneralSecurityException("Invalid envelope");
        }
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 600_000, 256);
        byte[] key;
        try {
            key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            return cipher.doFinal(ciphertext);
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }
}
