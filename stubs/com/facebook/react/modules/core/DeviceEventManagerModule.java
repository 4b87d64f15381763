// Stand-in for React Native's device event emitter types (React Native's runtime is native device
// code and can't run here): native code emits named events to the JS components through it.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {

    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
