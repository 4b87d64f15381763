// Stand-in for React Native's application context (React Native's runtime is native device code
// and can't run here): hands native code the JS-side event emitter of its instance manager.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactApplicationContext extends ContextWrapper {
    private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter;

    public ReactApplicationContext(Context base, DeviceEventManagerModule.RCTDeviceEventEmitter emitter) {
        super(base);
        this.emitter = emitter;
    }

    /** Only the device event emitter is a JS module here. */
    @SuppressWarnings("unchecked")
    public <T> T getJSModule(Class<T> jsInterface) {
        return (T) emitter;
    }
}
