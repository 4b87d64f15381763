package co.evrato.fancompanion;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

import co.evrato.fancompanion.react.core.ReactBridgeModule;
import co.evrato.mercury.tools.PrefsTools;

import com.facebook.FacebookSdk;

import uk.co.evrato.lvis.core.LViS;

/**
 * The app's one-time wiring at start: device kind, preferences, the Facebook SDK (its app id is
 * the manifest's com.facebook.sdk.ApplicationId), the LViS project file (the manifest's
 * lvis_project_file) and the tracker.
 */
public class RMApplication extends Application {

    public static boolean isTablet;
    public static GATracker globalTracker;
    // Set by ReactFragmentActivity once its React instance is up.
    public static ReactBridgeModule reactBridge;

    @Override
    public void onCreate() {
        super.onCreate();
        isTablet = getResources().getBoolean(R.bool.isTablet);
        PrefsTools.init(this);
        FacebookSdk.sdkInitialize(this);
        LViS.getInstance().setProjectFile(getMetaData().getString("lvis_project_file"));
        globalTracker = new GATracker(this);
    }

    private Bundle getMetaData() {
        try {
            return getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
