package co.evrato.mercury.tools;

import android.text.TextUtils;

public class StringTools {
    /** Upper-cases the first character; null and empty text come back as they are. */
    public static String capitalize(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
