// Stand-in for the Fabric SDK's entry point (not served): only getLogger().d(tag, msg), which the
// crash-report package calls; messages go to android.util.Log.
package io.fabric.sdk.android;

import android.util.Log;

public final class Fabric {
    private static final Logger logger = new Logger();

    private Fabric() {
    }

    public static Logger getLogger() {
        return logger;
    }

    public static final class Logger {
        public void d(String tag, String msg) {
            Log.d(tag, msg);
        }
    }
}
