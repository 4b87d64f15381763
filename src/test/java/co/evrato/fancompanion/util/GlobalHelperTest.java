/*
 * Tests GlobalHelper.fixDialogWidth on a shown AlertDialog, with Robolectric qualifiers setting
 * the screen: a phone-sized screen gives 92 % of the width with no offset, and a 600 dp
 * smallest-width screen counts as a tablet and gets the tablet dialog width, shifted sideways.
 * RMApplication.isTablet is checked in each case to show which branch ran.
 */
package co.evrato.fancompanion.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class GlobalHelperTest {

    /**
     * The dialog is shown before fixDialogWidth runs, and the result is read back from its
     * window's layout attributes.
     */
    private static WindowManager.LayoutParams fixedDialog(AppCompatActivity activity) {
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage("Hello").create();
        dialog.show();
        GlobalHelper.fixDialogWidth(activity, dialog);
        return dialog.getWindow().getAttributes();
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp")
    public void fixDialogWidthOnAPhoneTakes92PercentOfTheScreen() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        WindowManager.LayoutParams params = fixedDialog(activity);

        assertFalse(RMApplication.isTablet);
        // 400 dp at mdpi is 400 pixels.
        assertEquals(368, params.width);
        // An x of 0 leaves the dialog centred.
        assertEquals(0, params.x);
    }

    @Test
    @Config(qualifiers = "sw600dp-w1200dp-h800dp")
    public void fixDialogWidthOnATabletUsesTheDialogWidthBesideTheTabs() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        WindowManager.LayoutParams params = fixedDialog(activity);

        assertTrue(RMApplication.isTablet);
        // The tablet width comes from the dimension resource, not from the screen width.
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.tablet_dialog_width), params.width);
        // The dialog is shifted by half the tab text and image width.
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.tablet_tab_text_image_width) / 2, params.x);
    }
}
