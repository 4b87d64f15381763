package co.evrato.mercury;

import android.util.Log;

/**
 * The library's log: debug and error lines go to android.util.Log under the caller's tag.
 */
public class MLog {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
