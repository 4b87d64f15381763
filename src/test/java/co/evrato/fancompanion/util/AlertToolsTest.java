/*
 * One Robolectric test that shows an error through AlertTools.showAlertError and checks the custom
 * dialog's title "Error", its message and its OK button, then that a second error hides the first
 * and that OK closes the dialog.
 */
package co.evrato.fancompanion.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import co.evrato.fancompanion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AlertToolsTest {

    @Test
    public void showAlertErrorShowsTheMessageUntilOkClosesIt() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AlertTools.showAlertError(activity, "Voting is closed");

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Error", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("Voting is closed", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        assertEquals("OK", ((TextView) dialog.findViewById(R.id.button)).getText().toString());

        AlertTools.showAlertError(activity, "Try again");
        // The first dialog is no longer showing once the second error appears, so errors replace
        // each other instead of piling up.
        assertFalse(dialog.isShowing());
        Dialog second = ShadowDialog.getLatestDialog();
        // Tapping OK dismisses the dialog it belongs to.
        second.findViewById(R.id.button).performClick();
        assertFalse(second.isShowing());
    }
}
