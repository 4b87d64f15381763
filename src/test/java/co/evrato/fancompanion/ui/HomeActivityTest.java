/*
 * Runs the home screen as AppRun launches it against local servers, which are started before and
 * stopped after each test. It checks the cookie popup, incoming messages, in-app links, the launch
 * target and the back button. Tests read the screen through the view pager's current tab, the menu
 * item fragment in the main container, the latest tab's detail and filter, Robolectric's latest
 * dialog, and whether the task was moved to the back. Steps that post work are followed by
 * AppRun.idle so they settle before the assertions.
 */
package co.evrato.fancompanion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import co.evrato.fancompanion.AppRun;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.model.Promo;
import co.evrato.fancompanion.ui.misc.CookiePopup;
import co.evrato.fancompanion.ui.navigation.latest.LatestFragment;
import co.evrato.fancompanion.ui.navigation.menu.MenuItemFragment;
import co.evrato.fancompanion.ui.navigation.menu.ProfileFragment;

import local.LViSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 2-4: the cookie popup, messages and links, and back, on the home screen as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() throws Exception {
        AppRun.startServers();
    }

    @After
    public void tearDown() {
        AppRun.stopServers();
    }

    private static MenuItemFragment openMenuItem(HomeActivity home) {
        // Returns null when no menu item is open.
        return (MenuItemFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static int currentTab(HomeActivity home) {
        return ((ViewPager) home.findViewById(R.id.view_pager)).getCurrentItem();
    }

    private static void back(HomeActivity home) throws Exception {
        // Idles 500 ms after each press so any fragment transaction the press starts completes.
        home.onBackPressed();
        AppRun.idle(500);
    }

    @Test
    public void theCookiePopupStaysUntilAgreedAndCancelSendsTheAppBack() throws Exception {
        HomeActivity home = AppRun.launch(null);
        Dialog popup = ShadowDialog.getLatestDialog();
        // A first launch shows the cookie popup.
        assertTrue(popup instanceof CookiePopup && popup.isShowing());
        // Backing out of the popup without agreeing moves the whole task to the back.
        popup.onBackPressed();
        AppRun.idle(100);
        assertTrue(shadowOf(home).isTaskMovedToBack());

        // A new activity shows a new popup, because nothing has been agreed yet.
        Robolectric.buildActivity(HomeActivity.class).setup();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(popup, again);
        assertTrue(again instanceof CookiePopup && again.isShowing());
        // Agreeing dismisses the popup.
        again.findViewById(R.id.agree_button).performClick();
        assertFalse(again.isShowing());

        // After agreeing, a further launch shows no popup, so the latest dialog is still the
        // agreed one.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertSame(again, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aMessageShowsItsDialogAndOkOpensItsTarget() throws Exception {
        HomeActivity home = AppRun.launch(null);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(home);
        // A message with only a body shows no dialog; the cookie popup, never agreed in this test,
        // stays the latest.
        broadcasts.sendBroadcast(new Intent("ACTION_RECEIVE_MESSAGE").putExtra("body", "No target"));
        AppRun.idle(200);
        assertTrue(ShadowDialog.getLatestDialog() instanceof CookiePopup);

        // With a title, body and target, the message shows a dialog.
        broadcasts.sendBroadcast(new Intent("ACTION_RECEIVE_MESSAGE")
                .putExtra("title", "Your rank").putExtra("body", "See where you stand").putExtra("target", "/profile"));
        AppRun.idle(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Your rank", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("See where you stand", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        // OK closes the dialog and opens the target /profile as the profile menu item, holding a
        // ProfileFragment.
        dialog.findViewById(R.id.ok).performClick();
        AppRun.idle(500);
        assertFalse(dialog.isShowing());
        assertEquals("profile", openMenuItem(home).getItem().type);
        assertTrue(openMenuItem(home).getChildFragmentManager().findFragmentById(R.id.menu_item_frame_layout) instanceof ProfileFragment);
    }

    @Test
    public void linksOpenTheirTabOrTheirElementsDetail() throws Exception {
        // The sample's live tab has the uri /live; the latest tab gets /latest.
        LViSServer.connect().getAsJsonObject("settings").getAsJsonArray("tabs").get(0).getAsJsonObject().addProperty("uri", "/latest");
        HomeActivity home = AppRun.launch(null);

        // Opens a menu item so the next link can be seen closing it.
        home.openProfile(null);
        // A live event's element only switches to the tab.
        home.openAnyURI("/live?eventId=live-1&elementId=2001");
        AppRun.idle(1000);
        // The live link selects tab 1, closes the profile and opens no detail.
        assertEquals(1, currentTab(home));
        assertNull(openMenuItem(home));
        assertNull(home.getLatestFragment().getDetailFragment());

        // The latest link selects tab 0 and opens the detail for element 1004 of event latest-2.
        home.openAnyURI("/latest?eventId=latest-2&elementId=1004");
        AppRun.idle(1000);
        assertEquals(0, currentTab(home));
        assertEquals(1004, home.getLatestFragment().getDetailFragment().getElement().getId());
    }

    @Test
    public void aLaunchTargetIsOpened() throws Exception {
        // The target path, without its slash, names the menu item that opens, as /profile opened
        // profile above.
        HomeActivity home = AppRun.launch(new Intent().putExtra("target", "/voting-history"));
        assertEquals("voting-history", openMenuItem(home).getItem().type);
    }

    @Test
    public void aDynamicLinkInTheLaunchIntentReachesHomeAsItsTarget() throws Exception {
        String link = "https://app.example/?appUri=/live";
        // The real link is URL-encoded inside the link parameter of the outer one.
        HomeActivity home = AppRun.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/?link=" + Uri.encode(link))));
        // Home's intent ends up with the decoded inner link as its target, whose appUri /live
        // selects tab 1.
        assertEquals(link, home.getIntent().getStringExtra("target"));
        assertEquals(1, currentTab(home));
    }

    @Test
    public void backClosesTheLayersInOrderThenSendsTheAppBack() throws Exception {
        HomeActivity home = AppRun.launch(null);
        LatestFragment latest = home.getLatestFragment();
        RecyclerView grid = (RecyclerView) latest.getView().findViewById(R.id.grid);
        // Clicks cells in order until one opens a detail; a cell with no bound view holder gives
        // null and is skipped.
        for (int i = 0; latest.getDetailFragment() == null && i < latest.getAdapterCells().size(); i++) {
            RecyclerView.ViewHolder cell = grid.findViewHolderForAdapterPosition(i);
            // The promo cell opens a tab instead of a detail.
            if (cell != null && !(latest.getAdapterCells().get(i).getElement() instanceof Promo)) {
                cell.itemView.performClick();
            }
        }
        assertNotNull(latest.getDetailFragment());
        // Three more layers go on top of the detail: the filter, the profile menu item, and the
        // leaderboard inside the profile.
        home.onOpenFilter(null);
        home.openProfile(null);
        AppRun.idle(500);
        ProfileFragment profile = (ProfileFragment) openMenuItem(home).getChildFragmentManager().findFragmentById(R.id.menu_item_frame_layout);
        profile.getView().findViewById(R.id.leaderboard).performClick();
        AppRun.idle(500);
        assertFalse(profile.getChildFragmentManager().getFragments().isEmpty());

        // Each back closes the top layer: the leaderboard first, then the menu item, the filter
        // and the detail.
        back(home);
        assertTrue(profile.getChildFragmentManager().getFragments().isEmpty());
        assertNotNull(openMenuItem(home));
        back(home);
        assertNull(openMenuItem(home));
        assertTrue(latest.isFilterOpen());
        back(home);
        assertFalse(latest.isFilterOpen());
        assertNotNull(latest.getDetailFragment());
        back(home);
        assertNull(latest.getDetailFragment());
        assertFalse(shadowOf(home).isTaskMovedToBack());
        // With every layer closed, back moves the task to the back without finishing the activity.
        back(home);
        assertTrue(shadowOf(home).isTaskMovedToBack());
        assertFalse(home.isFinishing());
    }
}
