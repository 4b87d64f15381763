/*
 * Drives OrientationManager with raw sensor angles and records what it reports, checking that a
 * report comes only when the orientation changes.
 */
package co.evrato.mercury.util;

import static org.junit.Assert.assertEquals;

import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrientationManagerTest {
    @Test
    public void reportsEachChangeBetweenPortraitAndLandscapeOnce() {
        final List<String> reports = new ArrayList<>();
        OrientationManager manager = new OrientationManager(RuntimeEnvironment.getApplication(),
                SensorManager.SENSOR_DELAY_NORMAL, reports::add);
        for (int degrees : new int[]{10, 350, OrientationEventListener.ORIENTATION_UNKNOWN, 90, 270, 180}) {
            manager.onOrientationChanged(degrees);
        }
        // 10 and 350 both count as portrait, which is reported once, and the unknown angle is
        // skipped. 90 gives landscape, 270 repeats it, and 180 returns to portrait.
        assertEquals(Arrays.asList("portrait", "landscape", "portrait"), reports);
    }
}
