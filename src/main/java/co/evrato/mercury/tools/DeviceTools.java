/*
 * Reads device facts: screen density and metrics, the Android API level and a printable model
 * name. Every method is static and nothing is cached.
 */
package co.evrato.mercury.tools;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DeviceTools {
    public static float dpToPx(float dp){
        // Scales by densityDpi over the 160-dpi baseline and rounds: at 480 dpi, 10 dp gives 30
        // px. It reads system resources, so it needs no Context.
        return Math.round(dp * (Resources.getSystem().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
    }

    public static boolean isOldDevice() {
        // True below API level 21.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    public static DisplayMetrics getDeviceMetrics(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics;
    }

    public static int API19() {
        // Returns the API level constant 19.
        return Build.VERSION_CODES.KITKAT;
    }

    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker's name when the model string already begins with it; the
        // check is case-sensitive.
        if (model.startsWith(manufacturer)) {
            return StringTools.capitalize(model);
        } else {
            return StringTools.capitalize(manufacturer) + " " + model;
        }
    }
}
