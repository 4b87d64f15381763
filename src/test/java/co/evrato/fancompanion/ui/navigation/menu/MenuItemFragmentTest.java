/*
 * Opens each kind of More item through Menus and checks its screen: a web view with a loaded URL,
 * a tabbed page, the voting history, the profile, a browser link, and the Tectonic settings screen
 * shown only with hidden items on. Servers start before and stop after each test. Each test
 * launches the activity itself, since the second must write a preference first.
 */
package co.evrato.fancompanion.ui.navigation.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import co.evrato.fancompanion.AppRun;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.mercury.tools.PrefsTools;

import com.tectonicinteractive.android.sdk.TectonicSettingsManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import local.TectonicService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job 11: each kind of menu item, opened from the More page, shows its screen. */
@RunWith(RobolectricTestRunner.class)
public class MenuItemFragmentTest {

    /**
     * Gives each test its own folder for the edited vars file, deleted after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HomeActivity home;

    @Before
    public void start() throws Exception {
        AppRun.startServers();
    }

    @After
    public void stop() {
        AppRun.stopServers();
    }

    private static String loadedUrl(Fragment webViewFragment) {
        // Reads the URL the shadow WebView last loaded, so no page has to load; the web_view id is
        // from the mercury library's resources.
        return shadowOf((WebView) webViewFragment.getView().findViewById(co.evrato.mercury.R.id.web_view)).getLastLoadedUrl();
    }

    @Test
    public void menuItemsShowTheirScreens() throws Exception {
        home = AppRun.launch(null);
        MenuItemFragment about = Menus.open(home, "About");
        // About is a single web view item: its frame layout is visible and its fragment has loaded
        // the about URL.
        assertEquals(View.VISIBLE, about.getView().findViewById(R.id.menu_item_frame_layout).getVisibility());
        assertEquals("https://example.com/about", loadedUrl(Menus.shown(about)));

        MenuItemFragment help = Menus.open(home, "Help");
        assertEquals(View.VISIBLE, help.getView().findViewById(R.id.tabs).getVisibility());
        TabLayout tabs = (TabLayout) help.getView().findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("FAQ", tabs.getTabAt(0).getText().toString());
        assertEquals("Votes", tabs.getTabAt(1).getText().toString());
        // The Help pager's adapter is asked for its pages directly; page 1 must be a
        // VotingHistoryFragment that is already added, not only built.
        MenuItemTabsAdapter pages = (MenuItemTabsAdapter) ((ViewPager) help.getView().findViewById(R.id.pager)).getAdapter();
        assertEquals("https://example.com/faq", loadedUrl(pages.getItem(0)));
        assertTrue(pages.getItem(1) instanceof VotingHistoryFragment);
        assertTrue(pages.getItem(1).isAdded());

        assertTrue(Menus.shown(Menus.open(home, "Voting history")) instanceof VotingHistoryFragment);
        MenuItemFragment profile = Menus.open(home, "Profile");
        // Back on the profile's leaderboard expects the profile as the item's first child.
        assertTrue(profile.getChildFragmentManager().getFragments().get(0) instanceof ProfileFragment);
        assertTrue(profile.getChildFragmentManager().getFragments().get(0).getView().isShown());

        // An external item opens the browser, not a menu item screen.
        assertNull(Menus.open(home, "Website"));
        // An external item leaves no MenuItemFragment in the container, so open returns null and
        // the browser intent is checked instead.
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/site", browser.getDataString());
    }

    @Test
    public void tectonicSettingsOpenWithRequestCode33AndOnlyAnAcceptedResultIsApplied() throws Exception {
        // Written before launch, this preference makes Voting settings one of the More page's
        // buttons.
        PrefsTools.writeString("key_menu_show_hidden_elements", "true");
        home = AppRun.launch(null);
        // The vars file is copied with liveMessage changed from empty to From settings, and its
        // path goes into the result's EXTRA_SERVICE extra.
        String vars = new String(Files.readAllBytes(Paths.get("stubs/data/tectonic_vars.json")), StandardCharsets.UTF_8);
        File changed = folder.newFile("vars.json");
        Files.write(changed.toPath(), vars.replace("\"liveMessage\": \"\"", "\"liveMessage\": \"From settings\"").getBytes(StandardCharsets.UTF_8));
        Intent result = new Intent().putExtra(TectonicSettingsManager.EXTRA_SERVICE, changed.getPath());

        Menus.open(home, "Voting settings");
        ShadowActivity.IntentForResult settings = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(TectonicSettingsManager.ACTION_SETTINGS, settings.intent.getAction());
        assertEquals(33, settings.requestCode);

        // A cancelled result carrying the same extra leaves liveMessage empty; only RESULT_OK
        // applies the file, checked after a 500 ms idle.
        shadowOf(home).receiveResult(settings.intent, Activity.RESULT_CANCELED, result);
        assertEquals("", TectonicService.connection().getString("liveMessage"));
        shadowOf(home).receiveResult(settings.intent, Activity.RESULT_OK, result);
        AppRun.idle(500);
        assertEquals("From settings", TectonicService.connection().getString("liveMessage"));
    }
}
