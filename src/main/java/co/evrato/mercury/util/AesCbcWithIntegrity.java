/*
 * Encrypts strings with a random AES key and a separate HMAC key, giving an IV, MAC and cipher
 * text. Callers create keys with generateKey or rebuild them from text with keys(String), then
 * pass them to encrypt. The result is saved with toString and parsed back with the
 * CipherTextIvMac(String) constructor before decryptString. Encrypt and decryptString compute the
 * MAC through the same helper, so the IV is authenticated along with the cipher text.
 */
package co.evrato.mercury.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 in CBC mode with PKCS5 padding, and an HMAC-SHA256 over IV and cipher text that is
 * checked before anything is decrypted. Keys and cipher texts travel as Base64 text joined by ':'.
 */
public class AesCbcWithIntegrity {
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final String HMAC = "HmacSHA256";
    private static final SecureRandom random = new SecureRandom();

    public static SecretKeys generateKey() throws GeneralSecurityException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        // Draws from the shared SecureRandom; 128 bits gives a 16-byte AES key.
        keyGenerator.init(128, random);
        // The integrity key is 32 random bytes, the size of an SHA-256 output, and is independent
        // of the AES key.
        byte[] integrityKey = new byte[32];
        random.nextBytes(integrityKey);
        return new SecretKeys(keyGenerator.generateKey(), new SecretKeySpec(integrityKey, HMAC));
    }

    /** Parses the text that SecretKeys.toString() gives. */
    public static SecretKeys keys(String keysText) {
        // The Base64 alphabet has no ':', so a valid text splits into exactly the two key parts;
        // any other count is rejected.
        String[] parts = keysText.split(":");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Not a pair of keys");
        }
        return new SecretKeys(new SecretKeySpec(decode(parts[0]), "AES"), new SecretKeySpec(decode(parts[1]), HMAC));
    }

    public static CipherTextIvMac encrypt(String plainText, SecretKeys keys) throws GeneralSecurityException {
        // A fresh 16-byte IV, the AES block size, is drawn for each call, so equal plain texts
        // encrypt differently.
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, keys.confidentialityKey, new IvParameterSpec(iv));
        byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        // The MAC is taken over the finished cipher text, not the plain text, and covers the IV as
        // well.
        return new CipherTextIvMac(cipherText, iv, mac(iv, cipherText, keys.integrityKey));
    }

    /** Throws a GeneralSecurityException when the MAC does not match, so tampered text is never decrypted. */
    public static String decryptString(CipherTextIvMac civ, SecretKeys keys) throws GeneralSecurityException {
        if (!MessageDigest.isEqual(civ.mac, mac(civ.iv, civ.cipherText, keys.integrityKey))) {
            throw new GeneralSecurityException("MAC does not match");
        }
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, keys.confidentialityKey, new IvParameterSpec(civ.iv));
        return new String(cipher.doFinal(civ.cipherText), StandardCharsets.UTF_8);
    }

    private static byte[] mac(byte[] iv, byte[] cipherText, SecretKey integrityKey) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(HMAC);
        mac.init(integrityKey);
        // The IV is fed before the cipher text; changing this order would make every stored MAC
        // fail to match.
        mac.update(iv);
        return mac.doFinal(cipherText);
    }

    private static String encode(byte[] bytes) {
        // NO_WRAP keeps each Base64 part free of line breaks, which would otherwise end up inside
        // the colon-joined text.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }

    public static class SecretKeys {
        private final SecretKey confidentialityKey;
        private final SecretKey integrityKey;

        public SecretKeys(SecretKey confidentialityKey, SecretKey integrityKey) {
            this.confidentialityKey = confidentialityKey;
            this.integrityKey = integrityKey;
        }

        @Override
        public String toString() {
            // getEncoded gives the raw key bytes, so this text holds both keys and keys(String)
            // can rebuild them from it.
            return encode(confidentialityKey.getEncoded()) + ":" + encode(integrityKey.getEncoded());
        }
    }

    public static class CipherTextIvMac {
        private final byte[] cipherText;
        private final byte[] iv;
        private final byte[] mac;

        public CipherTextIvMac(byte[] cipherText, byte[] iv, byte[] mac) {
            this.cipherText = cipherText;
            this.iv = iv;
            this.mac = mac;
        }

        /** Parses the text that toString() gives: IV, MAC and cipher text. */
        public CipherTextIvMac(String text) {
            String[] parts = text.split(":");
            if (parts.length != 3) {
                throw new IllegalArgumentException("Not a cipher text");
            }
            iv = decode(parts[0]);
            mac = decode(parts[1]);
            cipherText = decode(parts[2]);
        }

        @Override
        public String toString() {
            return encode(iv) + ":" + encode(mac) + ":" + encode(cipherText);
        }
    }
}
