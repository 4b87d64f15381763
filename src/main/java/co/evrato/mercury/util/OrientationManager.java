package co.evrato.mercury.util;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Follows the device's physical orientation and tells its listener "portrait" or "landscape" each
 * time that changes. Reports begin after enable().
 */
public class OrientationManager extends OrientationEventListener {
    public interface OrientationListener {
        void onOrientationChange(String orientation);
    }

    private final OrientationListener listener;
    private String orientation;

    public OrientationManager(Context context, int rate, OrientationListener listener) {
        super(context, rate);
        this.listener = listener;
    }

    @Override
    public void onOrientationChanged(int degrees) {
        if (degrees == ORIENTATION_UNKNOWN) {
            return;
        }
        // Within 45 degrees of upright or upside down counts as portrait
        String newOrientation = degrees < 45 || degrees >= 315 || (degrees >= 135 && degrees < 225)
                ? "portrait" : "landscape";
        if (!newOrientation.equals(orientation)) {
            orientation = newOrientation;
            listener.onOrientationChange(newOrientation);
        }
    }
}
