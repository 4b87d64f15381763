/*
 * Exercises the More tab through Menus. It checks the Xplore page's expandable items and their
 * links, the More page's captions and the hidden mode toggled by alternating left and right taps,
 * and the tablet layout of Xplore and the profile. Each test starts the local servers and launches
 * the home activity before, and stops the servers after.
 */
package co.evrato.fancompanion.ui.navigation.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.evrato.fancompanion.AppRun;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.react.ui.LeaderboardFragment;
import co.evrato.fancompanion.ui.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 10: the More tab's Xplore and More pages, the secret mode of the More page, and the menu screens on a tablet. */
@RunWith(RobolectricTestRunner.class)
public class MenuFragmentTest {

    private HomeActivity home;

    @Before
    public void launch() throws Exception {
        AppRun.startServers();
        home = AppRun.launch(null);
    }

    @After
    public void stop() {
        AppRun.stopServers();
    }

    @Test
    public void xploreItemsOpenTheirLinksAndSubItemsExpand() throws Exception {
        ViewGroup items = (ViewGroup) Menus.page(home, XploreMenuFragment.class).getView().findViewById(R.id.items);
        // There are two top-level items: Play along, which has sub items, and a web view item with
        // an external target; the sub item container starts GONE.
        assertEquals(2, items.getChildCount());
        View playAlong = items.getChildAt(0);
        assertEquals("Play along", ((TextView) playAlong.findViewById(R.id.item_text)).getText().toString());
        ViewGroup subItems = (ViewGroup) playAlong.findViewById(R.id.sub_items_container);
        assertEquals(View.GONE, subItems.getVisibility());

        // The tap goes to clickable_layout, not the row itself, and the 1000 ms idle lets the
        // expansion settle before visibility is read.
        playAlong.findViewById(R.id.clickable_layout).performClick();
        AppRun.idle(1000);
        assertEquals(View.VISIBLE, subItems.getVisibility());
        assertEquals("Live", ((TextView) subItems.getChildAt(0).findViewById(R.id.sub_item_text)).getText().toString());

        // The sub item's uri "/live" is the live tab's.
        subItems.getChildAt(0).performClick();
        AppRun.idle(1000);
        // View pager index 1 is the live tab, the same index LiveFragmentTest reads its indicator
        // from.
        assertEquals(1, ((ViewPager) home.findViewById(R.id.view_pager)).getCurrentItem());

        // The web view item with the external target opens the browser.
        items.getChildAt(1).findViewById(R.id.clickable_layout).performClick();
        // Robolectric records the ACTION_VIEW intent rather than starting a browser, so its action
        // and data can be read back.
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com", browser.getDataString());
    }

    @Test
    public void moreItemsOpenAndEightAlternatingTapsToggleSecretItems() throws Exception {
        assertEquals("Profile, Voting history, About, Website, Help", Menus.captions(home));
        // open returns the item screen; pressing back returns to the More page before its buttons
        // are fetched.
        assertEquals("About", Menus.open(home, "About").getItem().caption);
        home.onBackPressed();
        AppRun.idle(500);

        View left = Menus.page(home, MoreMenuFragment.class).getView().findViewById(R.id.left_btn);
        View right = Menus.page(home, MoreMenuFragment.class).getView().findViewById(R.id.right_btn);
        // Toasts are cleared so the null check below sees only what these taps produce.
        ShadowToast.reset();
        // A tap on the same side again starts the count afresh from that tap: 7 + 1 taps toggle nothing.
        for (View tap : new View[]{left, right, left, right, left, right, left, left}) {
            tap.performClick();
        }
        assertNull(ShadowToast.getTextOfLatestToast());
        // The left tap that ended the previous run counts as tap 1, so these seven taps complete
        // eight alternating ones, which enables secret mode and adds Voting settings.
        for (View tap : new View[]{right, left, right, left, right, left, right}) {
            tap.performClick();
        }
        assertEquals("Secret mode enabled", ShadowToast.getTextOfLatestToast());
        assertEquals("Profile, Voting history, About, Website, Help, Voting settings", Menus.captions(home));

        // Four left-right pairs make another eight alternating taps, which switch the mode off and
        // drop Voting settings again.
        for (int i = 0; i < 4; i++) {
            left.performClick();
            right.performClick();
        }
        assertEquals("Secret mode disabled", ShadowToast.getTextOfLatestToast());
        assertEquals("Profile, Voting history, About, Website, Help", Menus.captions(home));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onATabletXploreHasTwoColumnsAndTheProfileShowsItsLeaderboardBeside() throws Exception {
        LinearLayout columns = (LinearLayout) Menus.page(home, XploreMenuFragment.class).getView().findViewById(R.id.items);
        assertEquals(LinearLayout.HORIZONTAL, columns.getOrientation());
        // On a tablet the items view is a horizontal row of columns, and the second column holds a
        // single item, Show site.
        assertEquals(1, ((ViewGroup) columns.getChildAt(1)).getChildCount());
        assertEquals("Show site", ((TextView) columns.getChildAt(1).findViewById(R.id.item_text)).getText().toString());

        ProfileFragment profile = (ProfileFragment) Menus.shown(Menus.open(home, "Profile"));
        // The tablet profile hosts a LeaderboardFragment in its right container; in the voting
        // history a report tap must reveal the submit button.
        assertTrue(profile.getChildFragmentManager().findFragmentById(R.id.profile_right_container) instanceof LeaderboardFragment);
        View history = Menus.shown(Menus.open(home, "Voting history")).getView();
        history.findViewById(R.id.button_report).performClick();
        AppRun.idle(500);
        assertTrue(history.findViewById(R.id.button_submit).isShown());
    }
}
