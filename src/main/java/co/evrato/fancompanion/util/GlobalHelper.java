/*
 * Static window and layout helpers: a tablet check read from a boolean resource, panel and menu
 * sizes derived from the display metrics, dialog width and tablet offset, a gradient title style,
 * and a transparent status bar set through window flags.
 */
package co.evrato.fancompanion.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.mercury.tools.DeviceTools;

public class GlobalHelper {

    /**
     * The private constructor leaves the class usable only through its static methods.
     */
    private GlobalHelper() {

    }

    public static boolean isTablet(Context context) {
        return ((context.getResources().getBoolean(R.bool.isTablet)));
    }

    public static int getTabletLeftPanelWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Multiplies before dividing so the integer math keeps precision: a 1100 px wide screen
        // gives 4400 / 11 = 400 px.
        return (metrics.widthPixels * 4) / 11;
    }

    public static int getPhoneMoreMenuHeight(Activity activity, int numberOfFavorites) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Takes a fixed fraction of screen height plus 30 dp per favorite, truncated. Example:
        // 1920 px tall gives 436.36; with two favorites and 30 dp at 90 px, 436.36 + 180 is
        // truncated to 616.
        return (int)(metrics.heightPixels / 4.4 + numberOfFavorites * DeviceTools.dpToPx(30));
    }

    /**
     * Phones get 92% of the device width (1080 gives 993), tablets a fixed dimension, and the
     * window keeps its current height. On tablets the dialog is then moved along x by half the
     * tablet_tab_text_image_width dimension.
     */
    public static void fixDialogWidth(Context context, AlertDialog dialog) {
        int width;

        if (RMApplication.isTablet) {
            width = context.getResources().getDimensionPixelSize(R.dimen.tablet_dialog_width);
        }
        else {
            int phoneDefaultScreenWidth = DeviceTools.getDeviceMetrics(context).widthPixels;
            width = (int)(phoneDefaultScreenWidth * 0.92);
        }
        dialog.getWindow().setLayout(width, dialog.getWindow().getAttributes().height);

        if (RMApplication.isTablet) {
            WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
            wmlp.x += context.getResources().getDimensionPixelSize(R.dimen.tablet_tab_text_image_width) / 2;
            dialog.getWindow().setAttributes(wmlp);
        }
    }

    public static void stylizeDialogTitle(final Context context, TextView dialogTitle) {
        int firstColor = ContextCompat.getColor(context, R.color.gradient_red_start);
        int secondColor = ContextCompat.getColor(context, R.color.gradient_red_end);
        ShaderUtils.applyGradientShader(dialogTitle, firstColor, secondColor);
        // Adds an 18 px shadow in the gradient's end colour, offset 1 px right and down.
        dialogTitle.setShadowLayer(18, 1, 1, secondColor);
    }

    /**
     * KitKat only offers the translucent-status flag. From Lollipop the flag is cleared so that
     * the transparent colour from setStatusBarColor takes effect. On both, the layout flags draw
     * content behind the status bar, and views must handle the top inset themselves.
     */
    public static void makeStatusBarTransparent(Activity activity) {
        // make status bar transparent
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                setWindowFlag(activity, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setWindowFlag(activity, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
                activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
            }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * Sets or clears the given flag bits on a copy of the window attributes; setAttributes writes
     * them back so the change applies.
     */
    public static void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }
}
