package co.evrato.mercury.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * String, boolean and string-set values in the app's default SharedPreferences. The app hands its
 * context once at start with init. A missing key reads "", false or an empty set.
 */
public class PrefsTools {
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static String readString(String key) {
        return preferences.getString(key, "");
    }

    public static void writeString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static boolean readBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public static void writeBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    // A copy, because callers add to the set before writing it back
    public static Set<String> readSet(String key) {
        return new HashSet<>(preferences.getStringSet(key, new HashSet<String>()));
    }

    public static void writeSet(String key, Set<String> value) {
        preferences.edit().putStringSet(key, new HashSet<>(value)).apply();
    }
}
