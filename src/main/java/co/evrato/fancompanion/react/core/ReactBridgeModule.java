package co.evrato.fancompanion.react.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import co.evrato.fancompanion.lvis.Leaderboard;
import co.evrato.fancompanion.react.ui.BaseReactFragment;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.fancompanion.util.PointsHelper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * The native module of the app's React components. A component reports through it that it has
 * rendered, which reaches the fragment hosting it; native code emits events to the components
 * through it. Events of one fragment carry its root view's tag, so only its component takes them.
 */
public class ReactBridgeModule extends ReactContextBaseJavaModule
{
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final SparseArray<ReactFragment> fragments = new SparseArray<>();

    public ReactBridgeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ReactBridge";
    }

    void register(int rootTag, ReactFragment fragment) {
        fragments.put(rootTag, fragment);
    }

    void unregister(int rootTag) {
        fragments.remove(rootTag);
    }

    /**
     * Called from JS once the component of the root view rootTag has rendered. The fragment hears of
     * it on the main thread, unless its view is gone by then.
     */
    @ReactMethod
    public void componentRendered(final int rootTag)
    {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ReactFragment fragment = fragments.get(rootTag);
                if (fragment != null) {
                    fragment.onJsRendered();
                }
            }
        });
    }

    /**
     * Called from JS when the user earns points in the element screen of the root view rootTag:
     * they count for its event and element and go to the leaderboard, after a random delay while
     * the screen is live, since many devices answer at the same moment of the show.
     */
    @ReactMethod
    public void addPoints(final int rootTag, final int points)
    {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ReactFragment fragment = fragments.get(rootTag);
                if (fragment instanceof BaseReactFragment) {
                    BaseReactFragment screen = (BaseReactFragment) fragment;
                    PointsHelper.increasePoints(screen.getEvent(), points);
                    PointsHelper.increaseInteractions(screen.getEvent());
                    PointsHelper.markElementHasPoints(screen.getElement());
                    Leaderboard.increaseUserPointsBy(points, null, !screen.isLive());
                }
            }
        });
    }

    /**
     * Called from JS to hold the user on the screen of the root view rootTag (enabled false) or to
     * let them go again; the HomeActivity hosting it gets the call.
     */
    @ReactMethod
    public void setNavigationEnabled(final int rootTag, final boolean enabled)
    {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ReactFragment fragment = fragments.get(rootTag);
                if (fragment != null && fragment.getActivity() instanceof HomeActivity) {
                    ((HomeActivity) fragment.getActivity()).setNavigationEnabled(enabled);
                }
            }
        });
    }

    /**
     * An event of one fragment's component: its name is eventType, its data the sender's tag and
     * the data (may be null).
     */
    public void send(int rootTag, String tag, String eventType, String data)
    {
        Bundle params = new Bundle();
        params.putInt("rootTag", rootTag);
        params.putString("tag", tag);
        params.putString("data", data);
        emit(eventType, params);
    }

    public void sendOrientationChanged(String orientation) {
        emit("orientationChanged", params("orientation", orientation));
    }

    public void sendActiveScreenChanged(String screen) {
        emit("activeScreenChanged", params("screen", screen));
    }

    public void sendSSTOWillShow() {
        emit("SSTOWillShow", null);
    }

    private void emit(String eventName, Bundle params) {
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    private static Bundle params(String key, String value)
    {
        Bundle params = new Bundle();
        params.putString(key, value);
        return params;
    }
}
