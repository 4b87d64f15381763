// Stand-in for React Native's instance manager (React Native's runtime and renderer are native
// device code and the app's JS bundle is not in this repository, so neither can run here). It keeps
// the native modules and the mounted root views, delivers emitted events to the root views (an
// event whose Bundle carries "rootTag" reaches that root view only, any other reaches all), calls
// the modules' componentRendered(rootTag) as each JS component does once it has rendered, and hands
// back presses to the activity, as no JS back handler is registered.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager implements DeviceEventManagerModule.RCTDeviceEventEmitter {
    private final ReactApplicationContext reactContext;
    private final List<ReactContextBaseJavaModule> modules = new ArrayList<>();
    private final List<ReactRootView> rootViews = new ArrayList<>();
    private DefaultHardwareBackBtnHandler backHandler;

    public ReactInstanceManager(Application application) {
        reactContext = new ReactApplicationContext(application, this);
    }

    public ReactApplicationContext getCurrentReactContext() {
        return reactContext;
    }

    public void addNativeModule(ReactContextBaseJavaModule module) {
        modules.add(module);
    }

    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler handler) {
        backHandler = handler;
        emit("appStateDidChange", appState("active"));
    }

    public void onHostPause() {
        emit("appStateDidChange", appState("background"));
    }

    public void onHostDestroy() {
        backHandler = null;
        for (ReactRootView rootView : snapshot()) {
            rootView.unmountReactApplication();
        }
    }

    public void onBackPressed() {
        emit("hardwareBackPress", null);
        if (backHandler != null) {
            backHandler.invokeDefaultOnBackPressed();
        }
    }

    @Override
    public void emit(String eventName, Object data) {
        int rootTag = data instanceof Bundle ? ((Bundle) data).getInt("rootTag", -1) : -1;
        for (ReactRootView rootView : snapshot()) {
            if (rootTag == -1 || rootTag == rootView.getRootViewTag()) {
                rootView.receive(eventName, data);
            }
        }
    }

    synchronized void attach(ReactRootView rootView) {
        rootViews.add(rootView);
    }

    synchronized void detach(ReactRootView rootView) {
        rootViews.remove(rootView);
    }

    /** What a JS component does once it has rendered: componentRendered(rootTag) on the modules. */
    void componentRendered(int rootTag) {
        for (ReactContextBaseJavaModule module : modules) {
            try {
                Method method = module.getClass().getMethod("componentRendered", int.class);
                if (method.isAnnotationPresent(ReactMethod.class)) {
                    method.invoke(module, rootTag);
                }
            } catch (NoSuchMethodException e) {
                // This module has no such method.
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    private synchronized List<ReactRootView> snapshot() {
        return new ArrayList<>(rootViews);
    }

    private static Bundle appState(String state) {
        Bundle bundle = new Bundle();
        bundle.putString("app_state", state);
        return bundle;
    }
}
