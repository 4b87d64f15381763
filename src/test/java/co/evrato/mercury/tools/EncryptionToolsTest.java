/*
 * Checks that EncryptionTools round-trips text with keys it keeps in preferences under
 * key_secret_keys, and that decrypt returns input it cannot verify. Each test first initialises
 * PrefsTools with the Robolectric application, because the keys are read from and written to
 * preferences.
 */
package co.evrato.mercury.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptionToolsTest {
    @Test
    public void roundTripsWithKeysKeptInPrefs() {
        PrefsTools.init(RuntimeEnvironment.getApplication());
        String cipherText = EncryptionTools.encrypt("secret vote");
        assertNotEquals("secret vote", cipherText);
        // Reading the stored value right after the first encrypt shows that the keys are created
        // and saved by that call.
        String keys = PrefsTools.readString("key_secret_keys");
        assertFalse(keys.isEmpty());

        // The stored keys are read back, not replaced, on the next calls
        assertEquals("secret vote", EncryptionTools.decrypt(cipherText));
        EncryptionTools.encrypt("another");
        assertEquals(keys, PrefsTools.readString("key_secret_keys"));
    }

    @Test
    public void textThatIsNotValidCipherTextComesBackUnchanged() {
        PrefsTools.init(RuntimeEnvironment.getApplication());
        assertEquals("plain value", EncryptionTools.decrypt("plain value"));

        // A changed cipher text fails its MAC check and is not decrypted
        String cipherText = EncryptionTools.encrypt("secret vote");
        String[] parts = cipherText.split(":");
        // Keeps the first two colon-separated segments and takes the third from a different
        // encryption, so the string keeps its shape and only the check can reject it.
        String tampered = parts[0] + ":" + parts[1] + ":" + EncryptionTools.encrypt("other").split(":")[2];
        assertEquals(tampered, EncryptionTools.decrypt(tampered));
    }
}
