// Stand-in for the Tectonic voting SDK (not served): opens the Tectonic settings app and applies the settings it
// returns. The one setting here is the service, i.e. the vars file that local.TectonicService starts from.
package com.tectonicinteractive.android.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import local.TectonicService;

public class TectonicSettingsManager {

    public static final String ACTION_SETTINGS = "com.tectonicinteractive.android.settings.EDIT";
    public static final String EXTRA_SERVICE = "service";

    public static void openTectonicSettingsApp(Activity activity, int requestCode) {
        try {
            activity.startActivityForResult(new Intent(ACTION_SETTINGS), requestCode);
        } catch (ActivityNotFoundException e) {
            Log.w("TectonicSettingsManager", "No Tectonic settings app: " + e.getMessage());
        }
    }

    /** Points the service at the one the settings app returned, and reconnects. */
    public static void overrideTectonicSettings(Activity activity, Intent data) {
        String service = data != null ? data.getStringExtra(EXTRA_SERVICE) : null;
        if (service != null) {
            TectonicSDKBridge.getInstance(activity);
            System.setProperty(TectonicService.VARS_PROPERTY, service);
            TectonicService.start();
        }
    }
}
