package co.evrato.fancompanion.react.core;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import co.evrato.fancompanion.RMApplication;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

/**
 * Owns the React instance that its ReactFragments show their components in, with the bridge
 * module (also RMApplication.reactBridge while this activity lives), and forwards its lifecycle
 * and back presses to it.
 */
public class ReactFragmentActivity extends FragmentActivity implements DefaultHardwareBackBtnHandler
{
    private ReactInstanceManager reactInstanceManager;
    private ReactBridgeModule reactBridge;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Made before super.onCreate, which may already restore ReactFragments.
        reactInstanceManager = new ReactInstanceManager(getApplication());
        reactBridge = new ReactBridgeModule(reactInstanceManager.getCurrentReactContext());
        reactInstanceManager.addNativeModule(reactBridge);
        RMApplication.reactBridge = reactBridge;

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        reactInstanceManager.onHostResume(this, this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        reactInstanceManager.onHostPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        reactInstanceManager.onHostDestroy();

        // A newer activity may have set its own bridge already.
        if (RMApplication.reactBridge == reactBridge) {
            RMApplication.reactBridge = null;
        }
    }

    @Override
    public void onBackPressed() {
        reactInstanceManager.onBackPressed();
    }

    /**
     * React did not take the back press.
     */
    @Override
    public void invokeDefaultOnBackPressed() {
        super.onBackPressed();
    }

    public ReactInstanceManager getReactInstanceManager() {
        return reactInstanceManager;
    }

    public ReactBridgeModule getReactBridge() {
        return reactBridge;
    }
}
