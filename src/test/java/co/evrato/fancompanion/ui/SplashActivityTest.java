/*
 * Robolectric tests of the launcher path: the splash screen loads the settings from the local
 * server and opens HomeActivity, whose tabs follow the settings' tabs. The helpers read the
 * expected captions straight from the server and find the bottom tab bar by its place in the
 * layout. Other tests check that changed or empty settings send home back to the splash, that a
 * second launch hands its target to the running home, and that being offline shows a retry on the
 * splash and on home. Servers start before and stop after each test.
 */
package co.evrato.fancompanion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import co.evrato.fancompanion.AppRun;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.lvis.AppSettings;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import local.LViSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/** Job 1: the launcher opens the home screen with the settings' tabs, and comes back when needed. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        AppRun.startServers();
    }

    @After
    public void tearDown() {
        AppRun.stopServers();
    }

    /**
     * The expected captions, in the order of the server's tabs array; both the phone and the
     * tablet tests compare against this list.
     */
    private static List<String> settingsCaptions() {
        List<String> captions = new ArrayList<>();
        for (JsonElement tab : LViSServer.connect().getAsJsonObject("settings").getAsJsonArray("tabs")) {
            captions.add(tab.getAsJsonObject().get("caption").getAsString());
        }
        return captions;
    }

    /**
     * Reads the title text of one tab view, whether it is a bottom tab's custom view or an entry
     * of the side layout.
     */
    private static String title(View tabView) {
        return ((TextView) tabView.findViewById(R.id.title)).getText().toString();
    }

    /** The bottom tabs close activity_home; the pages hold other tab_layouts before them. */
    private static TabLayout bottomTabs(HomeActivity home) {
        // The content frame's first child is the inflated activity root; its last child is taken
        // as the bottom tab bar, so changing the layout's child order breaks this lookup.
        ViewGroup root = (ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        return (TabLayout) root.getChildAt(root.getChildCount() - 1);
    }

    @Test
    public void onAPhoneHomeShowsTheSettingsTabsAtTheBottom() throws Exception {
        HomeActivity home = AppRun.launch(null);

        TabLayout tabs = bottomTabs(home);
        List<String> captions = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            captions.add(title(tabs.getTabAt(i).getCustomView()));
        }
        assertEquals(settingsCaptions(), captions);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // On a phone the tablet side layout is present but hidden.
        assertEquals(View.GONE, home.findViewById(R.id.tablet_tabs_layout).getVisibility());
    }

    /**
     * Qualifiers for a landscape tablet, at least 600dp on its smallest side and 960dp wide.
     */
    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void onATabletHomeShowsTheSettingsTabsAtTheSide() throws Exception {
        HomeActivity home = AppRun.launch(null);

        ViewGroup side = (ViewGroup) home.findViewById(R.id.tablet_tabs_layout);
        List<String> captions = new ArrayList<>();
        for (int i = 0; i < side.getChildCount(); i++) {
            captions.add(title(side.getChildAt(i)));
        }
        assertEquals(settingsCaptions(), captions);
        assertEquals(View.VISIBLE, side.getVisibility());
        // The first side entry starts selected.
        assertTrue(side.getChildAt(0).isSelected());
        assertEquals(View.GONE, bottomTabs(home).getVisibility());
    }

    @Test
    public void changedOrEmptySettingsSendHomeBackToTheSplash() throws Exception {
        // An accelerometer is added so that HomeActivity has a sensor to register on; without it
        // the listener count below would be 0.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        HomeActivity home = AppRun.launch(null);
        // Home holds exactly one sensor listener while it runs.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        JsonObject settings = LViSServer.connect().getAsJsonObject("settings");
        // The new settings have two tabs, latest and more.
        settings.add("tabs", JsonParser.parseString("[{type: 'latest', caption: 'Latest'}, {type: 'more', caption: 'More'}]"));
        LViSServer.changeSettings(settings);
        AppRun.idle(500);
        // A pause then resume makes home notice the changed settings; it finishes and starts the
        // splash.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        assertTrue(home.isFinishing());
        Intent splash = shadowOf(home).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // The finished home lets go of the orientation sensor.
        AppRun.idle(100);
        // Destroying the finished home must unregister its one sensor listener.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(home);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        // The splash reloads the settings; the new home has their two tabs, without live or vote.
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        // Gives the splash time to reload the settings and start home.
        AppRun.idle(1000);
        // The started home is read from the application's shadow, then built with the new
        // settings.
        HomeActivity restarted = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        // Two tabs as set above, with More second.
        assertEquals(2, bottomTabs(restarted).getTabCount());
        assertEquals("More", title(bottomTabs(restarted).getTabAt(1).getCustomView()));

        // With empty settings, creating home alone is enough for it to finish and start the
        // splash.
        AppSettings.setSettings(new JsonObject());
        HomeActivity empty = Robolectric.buildActivity(HomeActivity.class).create().get();
        assertTrue(empty.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSecondLaunchHandsItsTargetToTheRunningHomeWhichKeepsItsLiveData() throws Exception {
        HomeActivity home = AppRun.launch(null);
        // The package's launch intent with a target extra stands for a second launcher tap while
        // home is running.
        Intent again = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("target", "/voting-history");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, again).setup().get();
        AppRun.idle(500);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The splash passes the target on in the intent it starts.
        assertEquals("/voting-history", next.getStringExtra("target"));
        // HomeActivity is singleTask: the running one takes the intent.
        home.onNewIntent(next);
        AppRun.idle(1000);

        // An element published after the new intent must still reach this home's grid, showing its
        // live connection survived.
        LViSServer.publishElement("latest-2", JsonParser.parseString("{type: 'data', id: 1100, content_type: 'article'}").getAsJsonObject());
        AppRun.idle(500);
        // Index 1 because the settings' promo cell comes first in the grid.
        assertEquals(1100, home.getLatestFragment().getAdapterCells().get(1).getElement().getId());
    }

    /**
     * Shorthand for the connectivity service, whose shadow lets a test set the active network.
     */
    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Test
    public void offlineTheSplashSaysSoAndRetryOpensHome() throws Exception {
        ConnectivityManager connectivity = connectivity();
        // The online network info is kept to restore it later; setting null makes the app see no
        // connection.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppRun.idle(1000);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.connection_error).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.progress).getVisibility());
        // While offline the splash starts no activity.
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // With the network restored, the retry button repeats the load, opens home and finishes
        // the splash.
        splash.findViewById(R.id.retry).performClick();
        AppRun.idle(1000);
        assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void offlineHomeOffersARetryThatLoadsTheGrid() throws Exception {
        // Settings are set directly because no splash runs here, and a home without settings
        // finishes at once, as the previous test shows.
        AppSettings.setSettings(LViSServer.connect().getAsJsonObject("settings"));
        ConnectivityManager connectivity = connectivity();
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // Built with setup and visible before the retry dialog is looked up.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        AppRun.idle(1000);
        // The first dialog shown is taken to be the no-connection retry.
        Dialog retry = ShadowDialog.getShownDialogs().get(0);
        assertEquals(home.getString(R.string.error_no_internet_connection), ((TextView) retry.findViewById(R.id.text)).getText().toString());
        // Offline, the latest grid gets no cells.
        assertTrue(home.getLatestFragment().getAdapterCells().isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The dialog's button retries with the network back; after the wait the dialog is gone and
        // the grid has cells.
        retry.findViewById(R.id.button).performClick();
        AppRun.idle(2000);
        assertFalse(retry.isShowing());
        assertFalse(home.getLatestFragment().getAdapterCells().isEmpty());
    }
}
