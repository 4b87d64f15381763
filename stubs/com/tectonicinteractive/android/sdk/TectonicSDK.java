// Stand-in for the Tectonic voting SDK (not served): only the callback type that the app passes to TectonicSDKBridge.
package com.tectonicinteractive.android.sdk;

public class TectonicSDK {

    /** Answer of one call or listener; TectonicSDKBridge calls it on the main thread. */
    public abstract static class Callback {
        protected abstract void onSuccess(Object result) throws Exception;

        protected abstract void onError(TectonicException error);
    }
}
