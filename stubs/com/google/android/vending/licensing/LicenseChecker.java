// Stand-in for the Play licensing library and its licence server (neither can be had here). It ALWAYS refuses:
// every check answers dontAllow(ServerManagedPolicy.NOT_LICENSED) and hands on no signed data and no signature.
// It holds no key and nothing passes it. The answers come later on the main thread, as from the server.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

    /** Receives the signed licence data and its signature (null when the server signed nothing). */
    public interface CredentialsCallback {
        void onCredentials(String signedData, String signature);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CredentialsCallback credentialsCallback;

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey,
                          CredentialsCallback credentialsCallback) {
        this.credentialsCallback = credentialsCallback;
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        handler.post(() -> {
            callback.dontAllow(ServerManagedPolicy.NOT_LICENSED);
            credentialsCallback.onCredentials(null, null);
        });
    }

    /** Drops the answers not yet delivered. */
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
