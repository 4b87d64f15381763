// Stand-in for React Native's back-button handler type (React Native's runtime is native device
// code and can't run here): the activity's own back handling, called when JS does not take back.
package com.facebook.react.modules.core;

public interface DefaultHardwareBackBtnHandler {
    void invokeDefaultOnBackPressed();
}
