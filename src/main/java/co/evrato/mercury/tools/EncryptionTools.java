/*
 * Encrypts and decrypts strings with AesCbcWithIntegrity using one set of keys kept in
 * preferences. The keys are created and stored on first use and read back on every later call, so
 * decrypt can read what encrypt wrote earlier. Both methods return their input unchanged when
 * anything throws.
 */
package co.evrato.mercury.tools;

import android.text.TextUtils;

import co.evrato.mercury.util.AesCbcWithIntegrity;

public class EncryptionTools {
    //
    // String encryption / decryption
    //

    public static String encrypt(String stringToEncrypt) {
        try {
            AesCbcWithIntegrity.CipherTextIvMac cipherTextIvMac =
                    AesCbcWithIntegrity.encrypt(stringToEncrypt, getSecretKeys());
            // Returns the CipherTextIvMac string form, which decrypt parses back.
            return cipherTextIvMac.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return stringToEncrypt;
    }

    public static String decrypt(String stringToDecrypt) {
        try {
            return AesCbcWithIntegrity
                    .decryptString(new AesCbcWithIntegrity.CipherTextIvMac(stringToDecrypt), getSecretKeys());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Also reached when the input is not in that string form or the keys have changed, so
        // callers get the input back instead of an error.
        return stringToDecrypt;
    }

    // Load the stored keys, or generate and store new ones
    private static AesCbcWithIntegrity.SecretKeys getSecretKeys() throws Exception {
        String encryptionKey = PrefsTools.readString("key_secret_keys");

       if (!TextUtils.isEmpty(encryptionKey)) {
            // Load existing keys from preferences
            return AesCbcWithIntegrity.keys(encryptionKey);
        } else {
            // Generate new keys and store them
            AesCbcWithIntegrity.SecretKeys keys = AesCbcWithIntegrity.generateKey();
            // If this entry is cleared or replaced, strings encrypted earlier can no longer be
            // decrypted.
            PrefsTools.writeString("key_secret_keys", keys.toString());
            return keys;
        }
    }
}
