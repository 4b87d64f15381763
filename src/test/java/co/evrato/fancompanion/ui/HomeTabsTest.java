/*
 * Robolectric tests of the selfie screen and the home tabs built from the server's settings.
 * Before each test the local servers start and the server's settings object is fetched. Each test
 * edits that object, pushes it with LViSServer.changeSettings and only then launches HomeActivity
 * through AppRun, because the app reads the settings as it launches. After each test the servers
 * stop, so no test sees another's changes on the server.
 */
package co.evrato.fancompanion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.TextView;

import co.evrato.fancompanion.AppRun;
import co.evrato.fancompanion.react.ui.AppleMusicFragment;
import co.evrato.fancompanion.react.ui.ChallengeResultsFragment;
import co.evrato.mercury.R;
import co.evrato.mercury.fragm.SimpleWebViewFragment;
import co.evrato.mercury.selfie.SelfieActivity;

import com.facebook.react.ReactRootView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import local.LViSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 14 and 15: the selfie screen with the settings' texts and filters, and the tabs of the other types. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {

    /**
     * The server's current settings, fetched fresh for every test; editing it changes nothing
     * until it is passed to LViSServer.changeSettings.
     */
    private JsonObject settings;

    @Before
    public void start() throws Exception {
        // The servers must run before LViSServer.connect on the next line can return the settings.
        AppRun.startServers();
        settings = LViSServer.connect().getAsJsonObject("settings");
    }

    @After
    public void stop() {
        AppRun.stopServers();
    }

    @Test
    public void selfieOpensWithTheSettingsTextsAndFilters() throws Exception {
        // The filters go in as one string holding a JSON array, not as a JSON array; its two
        // entries are why the filter pager below counts 2.
        settings.addProperty("selfie_filters_data", "[\"android.resource://co.evrato.fancompanion/drawable/emote_along\","
                + " \"android.resource://co.evrato.fancompanion/drawable/live_game\"]");
        LViSServer.changeSettings(settings);
        HomeActivity home = AppRun.launch(null);

        // Robolectric does not start the activity, so the test takes the recorded intent and
        // builds SelfieActivity from it by hand.
        home.openSelfie(null);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SelfieActivity.class.getName(), intent.getComponent().getClassName());
        SelfieActivity selfie = Robolectric.buildActivity(SelfieActivity.class, intent).setup().get();
        // Lets posted work run so the texts from the settings are in the views before they are
        // read.
        AppRun.idle(500);
        assertEquals("Swipe for filters", ((TextView) selfie.findViewById(R.id.selfie_hint)).getText().toString());
        assertEquals("Keep it", ((TextView) selfie.findViewById(R.id.selfie_save)).getText().toString());
        assertEquals("Send to friends", ((TextView) selfie.findViewById(R.id.selfie_share)).getText().toString());
        // The share text travels as an intent extra rather than a view, so it is read from the
        // intent.
        assertEquals("Made with the show's app", intent.getStringExtra("SELFIE_SHARE_TEXT"));
        assertEquals(2, ((ViewPager) selfie.findViewById(R.id.selfie_filters)).getAdapter().getCount());
    }

    @Test
    public void aMusicLinkAtStartOpensItsScreenOnceAndOneBackLeavesIt() throws Exception {
        settings.add("tabs", JsonParser.parseString("[{type: 'latest', caption: 'Latest'}, {type: 'live', caption: 'Live'},"
                + " {type: 'music', caption: 'Music'}]"));
        LViSServer.changeSettings(settings);
        // The launch intent carries a target link to the music tab, which is the third tab set
        // above.
        HomeActivity home = AppRun.launch(new Intent().putExtra("target", "/music/album/x"));
        // The launch target is opened twice: at once, and again 2 s after the events loaded.
        AppRun.idle(500);
        // Index 2 matches the music tab's place in the tabs list, so the cast holds only for that
        // order.
        AppleMusicFragment music = (AppleMusicFragment) home.getTabFragments().get(2);
        // Though the target is opened twice, the music screen's child back stack holds one entry,
        // so the second open adds none.
        assertEquals(1, music.getChildFragmentManager().getBackStackEntryCount());

        // A single back press pops that entry, bringing the stack from 1 to 0.
        home.onBackPressed();
        AppRun.idle(500);
        assertEquals(0, music.getChildFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void gameMusicChallengeResultsAndWebViewTabsBuildTheirScreens() throws Exception {
        settings.add("tabs", JsonParser.parseString("[{type: 'latest', caption: 'Latest'}, {type: 'live', caption: 'Live'},"
                + " {type: 'game', caption: 'Game'}, {type: 'music', caption: 'Music'},"
                + " {type: 'challenge_results', caption: 'Results'}, {type: 'webview', caption: 'Web', webviewUrl: 'https://example.com/web'}]"));
        LViSServer.changeSettings(settings);
        List<Fragment> tabs = AppRun.launch(null).getTabFragments();

        // Six tabs in the settings give six tab fragments, in the same order.
        assertEquals(6, tabs.size());
        // The game tab's view is a plain TextView showing the tab's caption.
        assertEquals("Game", ((TextView) tabs.get(2).getView()).getText().toString());
        assertEquals("AppleMusic", ((ReactRootView) ((AppleMusicFragment) tabs.get(3)).getView()).getJSModuleName());
        ReactRootView results = (ReactRootView) ((ChallengeResultsFragment) tabs.get(4)).getView();
        assertEquals("ChallengeResults", results.getJSModuleName());
        // The payload property is a JSON string; only the presence of the is_tablet key is
        // checked, not its value.
        assertTrue(JsonParser.parseString(results.getAppProperties().getString("payload")).getAsJsonObject().has("is_tablet"));
        WebView web = (WebView) ((SimpleWebViewFragment) tabs.get(5)).getView().findViewById(R.id.web_view);
        // The web view tab loads the webviewUrl given for that tab in the settings.
        assertEquals("https://example.com/web", shadowOf(web).getLastLoadedUrl());
    }
}
