/*
 * Boots the app under Robolectric on a 360x640dp xhdpi screen with native graphics, then reports
 * what the home screen shows. start brings up the servers through AppRun.startServers and starts
 * S3Server with the region named in LViSServer's settings. It then launches through AppRun.launch,
 * which returns only once the home screen has live data. print walks the bottom tabs, the latest
 * grid and the live tab, and screenshot renders the window's decor view into a PNG.
 */
package co.evrato.fancompanion;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.fancompanion.model.GridCell;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.fancompanion.ui.navigation.live.LiveFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import local.LViSServer;
import local.S3Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command, not a test (surefire leaves it out unless asked: mvn -B test -Dtest=StartApp).
 * Starts the manifest's launcher activity as Android does, with the stand-in servers of stubs/ on
 * 127.0.0.1 and the sample data of stubs/, follows the activities it starts, waits until the home
 * screen has loaded the live data, prints what the screen shows and saves it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppRun.startServers();
        // The region is read from the settings object that LViSServer.connect returns, and
        // S3Server is running before AppRun.launch starts the first activity.
        S3Server.start(LViSServer.connect().getAsJsonObject("settings").get("aws_region").getAsString());
        // With null extras the launch intent is used exactly as the package manager builds it,
        // with no extras or data.
        HomeActivity home = AppRun.launch(null);
        System.out.println("Started " + home.getClass().getSimpleName());
        print(home);
        File png = new File("target/start.png");
        screenshot(home, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
        AppRun.stopServers();
    }

    private static void print(HomeActivity home) {
        StringBuilder tabs = new StringBuilder();
        // The bottom tabs close activity_home; the tab pages hold other tab_layouts before them.
        ViewGroup root = (ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        TabLayout tabLayout = (TabLayout) root.getChildAt(root.getChildCount() - 1);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            // Each tab's title is read from the R.id.title view inside its custom view, not from
            // the tab's own text.
            TextView title = (TextView) tabLayout.getTabAt(i).getCustomView().findViewById(R.id.title);
            // The selected tab is wrapped in brackets: with tabs A, B and C and B selected, the
            // line printed is "Tabs: A [B] C".
            tabs.append(i == tabLayout.getSelectedTabPosition() ? " [" + title.getText() + "]" : " " + title.getText());
        }
        System.out.println("Tabs:" + tabs);

        // A null entry in the adapter's cells stands for the loading-more row, so it prints as
        // such and has no element to read.
        List<GridCell> cells = home.getLatestFragment().getAdapterCells();
        RecyclerView grid = (RecyclerView) home.getLatestFragment().getView().findViewById(R.id.grid);
        System.out.println("Grid: " + cells.size() + " cells");
        for (int i = 0; i < cells.size(); i++) {
            GridCell cell = cells.get(i);
            if (cell == null) {
                System.out.println("  " + i + ": (loading more)");
                continue;
            }
            String line = "  " + i + ": " + cell.getType() + " " + cell.getElement().getClass().getSimpleName() + " #" + cell.getElement().getId();
            // findViewHolderForAdapterPosition returns null for positions that are not laid out,
            // so cells below the visible part of the grid print only their type, element class and
            // id.
            RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(i);
            if (holder != null) {
                line += " | " + text(holder.itemView, R.id.type) + " | " + text(holder.itemView, R.id.title);
            }
            System.out.println(line);
        }

        LiveFragment live = home.getLiveFragment();
        View view = live.getView();
        String state;
        // The checks run in order: an open detail fragment wins over the countdown screen, and the
        // info texts are printed only when neither applies.
        if (live.getDetailFragment() != null) {
            state = "element #" + live.getDetailFragment().getElement().getId() + " in " + live.getDetailFragment().getClass().getSimpleName();
        } else if (view.findViewById(R.id.countdown_screen).getVisibility() == View.VISIBLE) {
            state = "countdown: " + text(view, R.id.title) + " " + text(view, R.id.countdown);
        } else {
            state = "info: " + text(view, R.id.info_title) + " / " + text(view, R.id.info_subtitle);
        }
        System.out.println("Live tab (" + (live.getEvent() != null ? live.getEvent().getName() : "no event") + "): " + state);

        // The most recently created dialog is taken to be the cookie popup; it counts as showing
        // only if it exists and isShowing is true.
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Cookie popup: " + (dialog != null && dialog.isShowing() ? "showing" : "not showing")
                + "; settings loaded: " + !AppSettings.isEmpty());
    }

    /**
     * Gives "-" when the id is not found, the view is not a TextView, or it is INVISIBLE or GONE,
     * so hidden text never reaches the printout.
     */
    private static String text(View root, int id) {
        View view = root.findViewById(id);
        return view instanceof TextView && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "-";
    }

    private static void screenshot(Activity activity, File png) throws Exception {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        View decor = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at the full display size before drawing; at
        // xhdpi (density 2) 360x640dp becomes 720x1280 pixels.
        decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        // An ARGB_8888 bitmap takes 4 bytes per pixel, so 720x1280 pixels take 3,686,400 bytes.
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 does not change the output;
            // try-with-resources closes the stream even if compress throws, and the target
            // directory must already exist.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
