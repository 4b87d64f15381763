/*
 * Matches the whole string against Android's built-in email address pattern.
 */
package co.evrato.mercury.tools;

import android.util.Patterns;

public class ValidationTools {
    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
