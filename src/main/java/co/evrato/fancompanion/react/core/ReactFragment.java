package co.evrato.fancompanion.react.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.evrato.fancompanion.lvis.AppSettings;

import com.facebook.react.ReactRootView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * A fragment whose view is a React root view showing the component getMainComponentName(),
 * started with getLaunchOptions() in the React instance of its ReactFragmentActivity.
 */
public abstract class ReactFragment extends Fragment
{
    private JsonObject appSpecificOptions = new JsonObject();

    private ReactRootView rootView;
    private ReactBridgeModule reactBridge;

    protected abstract String getMainComponentName();

    /**
     * By default one "payload" JSON with the app settings and the app-specific options.
     */
    protected Bundle getLaunchOptions() {
        return toLaunchOptions(new JsonObject());
    }

    /**
     * Adds the app settings, then the app-specific options (replacing keys of the same name), to
     * payload and gives it as the launch options' "payload" string.
     */
    protected Bundle toLaunchOptions(JsonObject payload)
    {
        payload.add("app_setup", AppSettings.getSettings());

        for (Map.Entry<String, JsonElement> e : getAppSpecificOptions().entrySet()) {
            payload.add(e.getKey(), e.getValue());
        }

        Bundle bundle = new Bundle();
        bundle.putString("payload", payload.toString());

        return bundle;
    }

    public JsonObject getAppSpecificOptions() {
        return appSpecificOptions;
    }

    public void setAppSpecificOptions(JsonObject appSpecificOptions) {
        this.appSpecificOptions = appSpecificOptions;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        reactBridge = ((ReactFragmentActivity) getActivity()).getReactBridge();

        rootView = new ReactRootView(getActivity());
        reactBridge.register(rootView.getRootViewTag(), this);

        startReactApplication();

        return rootView;
    }

    protected void startReactApplication() {
        rootView.startReactApplication(((ReactFragmentActivity) getActivity()).getReactInstanceManager(), getMainComponentName(), getLaunchOptions());
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        reactBridge.unregister(rootView.getRootViewTag());
        rootView.unmountReactApplication();
    }

    /**
     * Called by the bridge once the component has rendered.
     */
    public void onJsRendered() {
    }

    protected ReactRootView getRootView() {
        return rootView;
    }

    protected ReactBridgeModule getReactBridge() {
        return reactBridge;
    }
}
