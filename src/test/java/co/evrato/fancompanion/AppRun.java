package co.evrato.fancompanion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.fancompanion.ui.HomeActivity;

import java.time.Duration;

import local.LViSServer;
import local.LeaderboardServer;
import local.TectonicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app as Android starts it, for the start command and the screens' tests: the stand-in
 * servers of stubs/ on 127.0.0.1 with the sample data of stubs/, then the manifest's launcher
 * activity, followed through the activities it starts until the home screen has its live data.
 */
public final class AppRun {

    public static LeaderboardServer leaderboard;

    private AppRun() {
    }

    /**
     * The leaderboard server (its endpoints go into the LViS project) and the Tectonic service; the
     * app's settings start empty, as in a new process.
     */
    public static void startServers() throws Exception {
        AppSettings.setSettings(null);
        leaderboard = new LeaderboardServer();
        String endpoint = leaderboard.start();
        LViSServer.setAsset("leaderboard", "read_endpoint", endpoint);
        LViSServer.setAsset("leaderboard", "write_endpoint", endpoint);
        System.setProperty(TectonicService.VARS_PROPERTY, "stubs/data/tectonic_vars.json");
        TectonicService.start();
    }

    public static void stopServers() {
        if (leaderboard != null) {
            leaderboard.stop();
            leaderboard = null;
        }
    }

    /** Starts the launcher activity with the given extras and data (or none) and returns the loaded home screen. */
    public static HomeActivity launch(Intent extras) throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
            intent.setData(extras.getData());
        }
        HomeActivity home = null;
        for (int i = 0; i < 300 && !loaded(home); i++) {
            if (intent != null) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
                if (activity instanceof HomeActivity) {
                    home = (HomeActivity) activity;
                }
            }
            idle(100);
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (!loaded(home)) {
            throw new AssertionError("The home screen did not load the live data");
        }
        idle(2000);
        return home;
    }

    /** Lets the main looper run for that long, giving the stand-ins' threads time too. */
    public static void idle(long millis) throws InterruptedException {
        for (long done = 0; done < millis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - done)));
            Thread.sleep(10);
        }
    }

    private static boolean loaded(HomeActivity home) {
        return home != null && home.getLatestFragment().isAdded() && home.getLatestFragment().getAdapterCells().size() > 0
                && home.getLiveFragment() != null
                && home.getLiveFragment().getView().findViewById(R.id.progress).getVisibility() != View.VISIBLE;
    }
}
