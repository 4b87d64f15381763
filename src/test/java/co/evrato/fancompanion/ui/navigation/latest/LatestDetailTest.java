/*
 * Robolectric tests of what tapping a latest grid cell does for each element kind: opening a
 * detail fragment, starting an activity, or opening a web overlay over the grid. publishKinds puts
 * one element of each kind in KINDS on the server before launch, at ids from 1200, while ids
 * 1001–1005 and 901 come from the sample project. The helpers from LatestGridTest find, scroll to
 * and click cells; overlay and overlayUrl read the web view in the SSTO container. Other tests
 * check when an SSTO promo is allowed to show, how overlays and details close, and the tablet
 * layout that shows a detail beside the grid.
 */
package co.evrato.fancompanion.ui.navigation.latest;

import static co.evrato.fancompanion.ui.navigation.latest.LatestGridTest.cell;
import static co.evrato.fancompanion.ui.navigation.latest.LatestGridTest.json;
import static co.evrato.fancompanion.ui.navigation.latest.LatestGridTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.TextView;

import co.evrato.fancompanion.AppRun;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.react.ui.elements.ArticleFragment;
import co.evrato.fancompanion.react.ui.elements.AuditionGameFragment;
import co.evrato.fancompanion.react.ui.elements.GalleryFragment;
import co.evrato.fancompanion.react.ui.elements.LiveGameFragment;
import co.evrato.fancompanion.react.ui.elements.LiveGameResultsFragment;
import co.evrato.fancompanion.react.ui.elements.PollFragment;
import co.evrato.fancompanion.react.ui.elements.PredictionFragment;
import co.evrato.fancompanion.react.ui.elements.QuizFragment;
import co.evrato.fancompanion.react.ui.elements.RankingPollFragment;
import co.evrato.fancompanion.react.ui.elements.Rater2Fragment;
import co.evrato.fancompanion.react.ui.elements.RaterFragment;
import co.evrato.fancompanion.react.ui.elements.SwingometerFragment;
import co.evrato.fancompanion.react.ui.elements.SwiperFragment;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.mercury.selfie.SelfieActivity;

import local.LViSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Opening a grid cell: each element kind's detail screen, the external video player, the GTL web view, SSTO overlays. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LatestDetailTest {

    /** Content types that LViSBridge checks, and one without a grid detail screen, published before the start as poll-type or data elements from id 1200. */
    private static final String[][] KINDS = {{"poll", "quiz"}, {"poll", "rater"}, {"poll", "rater-2"}, {"poll", "swiper"},
            {"poll", "swingometer"}, {"poll", "ranking-poll"}, {"poll", "audition_game"}, {"poll", "live_play"},
            {"data", "live_play_results"}, {"data", "video"}, {"data", "web_view"}, {"data", "ssto"}, {"data", "promo_tile"}, {"data", "mpu"}, {"data", "stweet"}, {"poll", "emote_a_long"}};

    /**
     * Only starts the servers; each test that needs the KINDS elements publishes them before it
     * launches home.
     */
    @Before
    public void setUp() throws Exception {
        AppRun.startServers();
    }

    /** Publishes one element of each of KINDS before the start, so the app finds them in the newest event. */
    private static void publishKinds() {
        // The element at KINDS index i gets id 1200 + i, so quiz is 1200, video 1209 and
        // emote_a_long, the last of the sixteen, 1215.
        for (int i = 0; i < KINDS.length; i++) {
            LViSServer.publishElement("latest-2", json("{type: '" + KINDS[i][0] + "', id: " + (1200 + i) + ", content_type: '" + KINDS[i][1]
                    + "', question: {text: 'Q'}, options: [{text: 'A'}], custom_fields: {url: 'https://example.com/" + KINDS[i][1]
                    + "', video_url: 'https://example.com/v.mp4', uri: '/selfie', click_url: 'https://example.com/mpu', tweet_id: '1001'}}"));
        }
    }

    @After
    public void tearDown() {
        AppRun.stopServers();
    }

    /**
     * Both GTL and SSTO pages are looked up in the SSTO container of the latest fragment's child
     * manager; null when nothing is open there.
     */
    private static Fragment overlay(HomeActivity home) {
        return home.getLatestFragment().getChildFragmentManager().findFragmentById(R.id.ssto_fragment_container);
    }

    /**
     * The URL last loaded by the overlay's web view, read from its shadow; fails if no overlay is
     * open.
     */
    private static String overlayUrl(HomeActivity home) {
        return shadowOf((WebView) overlay(home).getView().findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    /**
     * An SSTO element whose custom type is promo, followed by a wait so the app has handled it
     * before the caller checks.
     */
    private static void publishSstoPromo(long id) throws Exception {
        LViSServer.publishElement("latest-2", json("{type: 'data', id: " + id + ", content_type: 'ssto', custom_fields: {type: 'promo', url: 'https://example.com/promo'}}"));
        AppRun.idle(500);
    }

    @Test
    public void eachElementKindOpensItsScreen() throws Exception {
        publishKinds();
        HomeActivity home = AppRun.launch(null);
        LatestFragment latest = home.getLatestFragment();
        // Element id and the detail fragment class it must open, for example 1207 is 1200 + 7,
        // live_play, giving LiveGameFragment.
        Object[][] screens = {{1001L, ArticleFragment.class}, {1002L, GalleryFragment.class}, {1004L, PollFragment.class},
                {1005L, PredictionFragment.class}, {1200L, QuizFragment.class}, {1201L, RaterFragment.class}, {1202L, Rater2Fragment.class},
                {1203L, SwiperFragment.class}, {1204L, SwingometerFragment.class}, {1205L, RankingPollFragment.class},
                {1206L, AuditionGameFragment.class}, {1207L, LiveGameFragment.class}, {1208L, LiveGameResultsFragment.class}};
        for (Object[] screen : screens) {
            open(home, (Long) screen[0]);
            assertEquals(screen[1], latest.getDetailFragment().getClass());
            assertEquals(screen[0], latest.getDetailFragment().getElement().getId());
            assertTrue(latest.getDetailFragment().isAdded());
            // Each detail is closed and the UI settled before the next open, so every row is
            // checked on its own.
            latest.closeDetailFragment();
            AppRun.idle(300);
        }
        // An element without a grid detail screen, tapped or linked, leaves the open one as it is.
        open(home, 1002);
        // 1215 is emote_a_long, which has no grid detail screen; tapping it and then linking to it
        // must leave the gallery open with no second child fragment.
        open(home, 1215);
        home.openAnyURI("/latest?eventId=latest-2&elementId=1215");
        AppRun.idle(1000);
        assertEquals(GalleryFragment.class, latest.getDetailFragment().getClass());
        assertEquals(1, latest.getChildFragmentManager().getFragments().size());
        latest.closeDetailFragment();
        AppRun.idle(300);

        open(home, 1209);
        Intent player = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("https://example.com/v.mp4", player.getDataString());
        assertEquals("video/*", player.getType());
        assertNull(latest.getDetailFragment());

        // 1210 is web_view: it opens the GTL page loading its url.
        open(home, 1210);
        assertTrue(latest.isGTLFragmentOpen());
        assertEquals("https://example.com/web_view", overlayUrl(home));
        latest.removeGTLFragment();

        // 1211 is ssto: it opens the SSTO overlay loading its url.
        open(home, 1211);
        assertTrue(latest.isSSTOFragmentOpen());
        assertEquals("https://example.com/ssto", overlayUrl(home));
        latest.removeSSTOFragment();
        AppRun.idle(300);

        // Published while nothing else is open, a promo SSTO shows straight away.
        publishSstoPromo(1300);
        assertTrue(latest.isSSTOFragmentOpen());
        assertEquals("https://example.com/promo", overlayUrl(home));
        latest.removeSSTOFragment();

        // A promo tile opens its link in the app, an MPU its page in the browser, the settings' promo its tab.
        open(home, 1212);
        assertEquals(SelfieActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // 1213, the MPU, starts a view intent for its click_url.
        open(home, 1213);
        assertEquals("https://example.com/mpu", shadowOf(home).getNextStartedActivity().getDataString());
        // A tweet cell shows the tweet once loaded and opens it in the browser.
        TextView tweet = (TextView) cell(home, 1214).findViewById(R.id.tweet_text);
        // Only the start of the loaded tweet text is compared; the first argument shows the actual
        // text if it fails.
        assertTrue(tweet.getText().toString(), tweet.getText().toString().startsWith("Tonight's live show starts at 8pm!"));
        open(home, 1214);
        // The link ends in the tweet_id set in publishKinds.
        assertTrue(shadowOf(home).getNextStartedActivity().getDataString().endsWith("examplechannel/status/1001"));
        // Id 0 is the settings' promo cell; tapping it moves the home pager to item 1.
        open(home, 0);
        assertEquals(1, ((ViewPager) home.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void sstoPromoWaitsForAnOpenPollAndClosesItselfOrWithItsElement() throws Exception {
        publishKinds();
        HomeActivity home = AppRun.launch(null);
        LatestFragment latest = home.getLatestFragment();
        // 1004 opens a PollFragment, and with that open a promo SSTO is not shown.
        open(home, 1004);
        publishSstoPromo(1300);
        assertFalse(latest.isSSTOFragmentOpen());

        // Over an article it shows; the page closing its window removes it.
        latest.closeDetailFragment();
        open(home, 1001);
        publishSstoPromo(1301);
        assertTrue(latest.isSSTOFragmentOpen());
        WebView page = (WebView) overlay(home).getView().findViewById(R.id.web_view);
        // The page asking to close its window through the chrome client removes the overlay
        // fragment entirely.
        shadowOf(page).getWebChromeClient().onCloseWindow(page);
        AppRun.idle(300);
        assertFalse(latest.isSSTOFragmentOpen());
        assertNull(overlay(home));

        // Revoking the element of an open overlay, GTL page or detail closes it.
        publishSstoPromo(1302);
        // Revoking the promo's own element closes its overlay.
        LViSServer.revokeElement("latest-2", 1302);
        AppRun.idle(500);
        assertFalse(latest.isSSTOFragmentOpen());
        latest.closeDetailFragment();
        open(home, 1210);
        LViSServer.revokeElement("latest-2", 1210);
        AppRun.idle(500);
        assertFalse(latest.isGTLFragmentOpen());
        open(home, 1002);
        LViSServer.revokeElement("latest-2", 1002);
        AppRun.idle(500);
        assertNull(latest.getDetailFragment());
        // After a revoked detail closes, nothing is left in the grid root container.
        assertNull(latest.getChildFragmentManager().findFragmentById(R.id.grid_root_layout));
    }

    @Test
    @Config(qualifiers = "sw600dp-w1200dp-h800dp")
    public void onATabletTheFirstCellOpensBesideTheGridAndARevokedOneGivesWayToTheCellAbove() throws Exception {
        HomeActivity home = AppRun.launch(null);
        LatestFragment latest = home.getLatestFragment();
        // The promo cell is skipped: the newest element opens.
        assertEquals(PredictionFragment.class, latest.getChildFragmentManager().findFragmentById(R.id.detail_container).getClass());

        open(home, 901);
        assertEquals(901L, latest.getActiveElementId());
        // 901 belongs to the latest-24-plus-1 event, the last cell of the grid.
        LViSServer.revokeElement("latest-24-plus-1", 901);
        AppRun.idle(1500);
        // The cell above 901 in grid order is 1001, so its article takes the detail container.
        assertEquals(1001L, latest.getActiveElementId());
        assertEquals(ArticleFragment.class, latest.getChildFragmentManager().findFragmentById(R.id.detail_container).getClass());
    }
}
