/*
 * Robolectric tests of the three ways to narrow the latest grid to one contestant's elements: the
 * contestant filter above the grid, the filter panel and the Discover tab. Each test launches home
 * in setUp and keeps the latest fragment's root view, which the helpers click through. ids from
 * LatestGridTest reads the grid, and ALL is its order with no filter; the promo cell with id 0
 * stays in every filtered grid.
 */
package co.evrato.fancompanion.ui.navigation.latest;

import static co.evrato.fancompanion.ui.navigation.latest.LatestGridTest.ids;
import static co.evrato.fancompanion.ui.navigation.latest.LatestGridTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.evrato.fancompanion.AppRun;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.ui.HomeActivity;

import java.util.Arrays;

import local.LViSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The contestant filter, the filter panel and Discover narrow the latest grid by the elements' tags. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LatestFilterTest {

    /**
     * The grid with no filter: the settings' promo, the newest event's elements newest first, then
     * 901.
     */
    private static final Long[] ALL = {0L, 1005L, 1004L, 1003L, 1002L, 1001L, 901L};

    /**
     * Home and the latest root view are set in setUp and used by every helper, so the helpers only
     * work after setUp.
     */
    private HomeActivity home;
    private View root;

    @Before
    public void setUp() throws Exception {
        AppRun.startServers();
        home = AppRun.launch(null);
        root = home.getLatestFragment().getView();
    }

    @After
    public void tearDown() {
        AppRun.stopServers();
    }

    /** Opens the contestant filter over the grid and picks its entry: 0 is "all", then the contestants. */
    private void pickContestant(int entry) throws Exception {
        // Clicking the name opens the contestant list; it must be visible before an entry is
        // picked and hidden after.
        root.findViewById(R.id.contestant_filter_name_layout).performClick();
        AppRun.idle(500);
        assertEquals(View.VISIBLE, root.findViewById(R.id.contestants_scroll).getVisibility());
        // Entries sit two per row, so entry 3 is row 1, column 1, and entry 0 is row 0, column 0.
        ViewGroup row = (ViewGroup) ((ViewGroup) root.findViewById(R.id.contestant_filter_container)).getChildAt(entry / 2);
        row.getChildAt(entry % 2).findViewById(R.id.clickable_layout).performClick();
        AppRun.idle(500);
        assertEquals(View.GONE, root.findViewById(R.id.contestants_scroll).getVisibility());
    }

    /** Opens the filter panel and picks its entry: 0 is "all", then the contestants. */
    private void pickInPanel(int entry) throws Exception {
        root.findViewById(R.id.filter_button).performClick();
        AppRun.idle(500);
        assertTrue(home.getLatestFragment().isFilterOpen());
        ((ViewGroup) root.findViewById(R.id.filter_items)).getChildAt(entry).performClick();
        AppRun.idle(500);
    }

    /**
     * The name now shown on the contestant filter.
     */
    private String label() {
        return ((TextView) root.findViewById(R.id.contestant_filter_name)).getText().toString();
    }

    @Test
    public void filtersNarrowTheGridByTagAndDiscoverSwitchesBack() throws Exception {
        assertEquals(Arrays.asList(ALL), ids(home));
        assertEquals("Everyone", label());

        // Entry 1 is Alex, whose tag only 1001 carries, so the grid keeps just the promo and 1001.
        pickContestant(1);
        assertEquals(Arrays.asList(0L, 1001L), ids(home));
        assertEquals("Alex", label());
        pickContestant(0);
        assertEquals(Arrays.asList(ALL), ids(home));
        assertEquals("Everyone", label());

        // Panel entry 3 is Jo, matching only 1002; picking it also closes the panel and removes
        // its fragment.
        pickInPanel(3);
        assertEquals(Arrays.asList(0L, 1002L), ids(home));
        assertEquals("Jo", label());
        assertFalse(home.getLatestFragment().isFilterOpen());
        assertEquals(null, home.getLatestFragment().getChildFragmentManager().findFragmentById(R.id.filter_fragment_container));

        TabLayout tabs = (TabLayout) root.findViewById(R.id.discover_tabs);
        // Tab 1 opens Discover; picking its second item sets the filter to Sam and hides the first
        // child fragment again.
        tabs.getTabAt(1).select();
        AppRun.idle(500);
        assertTrue(home.getLatestFragment().isDiscoverTabOpen());
        ((ViewGroup) root.findViewById(R.id.discover_items)).getChildAt(1).findViewById(R.id.clickable_layout).performClick();
        AppRun.idle(500);
        assertFalse(home.getLatestFragment().isDiscoverTabOpen());
        assertTrue(home.getLatestFragment().getChildFragmentManager().getFragments().get(0).isHidden());
        assertEquals(Arrays.asList(0L, 1001L), ids(home));
        assertEquals("Sam", label());
    }

    @Test
    public void aTagWithoutMatchesShowsEverythingAndNewElementsFollowTheFilter() throws Exception {
        // The panel's close view leaves the grid as it was.
        root.findViewById(R.id.filter_button).performClick();
        AppRun.idle(500);
        root.findViewById(R.id.close_filter).performClick();
        AppRun.idle(500);
        assertFalse(home.getLatestFragment().isFilterOpen());
        assertEquals(Arrays.asList(ALL), ids(home));

        // Once 1002 is revoked, Jo matches nothing, and the grid falls back to every remaining
        // element.
        LViSServer.revokeElement("latest-2", 1002);
        AppRun.idle(500);
        pickInPanel(3);
        assertEquals(Arrays.asList(0L, 1005L, 1004L, 1003L, 1001L, 901L), ids(home));

        // With entry 2 picked, a new element tagged alex stays out while one tagged SAM enters at
        // the top, after the promo.
        pickContestant(2);
        LViSServer.publishElement("latest-2", json("{type: 'data', id: 1100, content_type: 'article', custom_fields: {tags: ['alex']}}"));
        AppRun.idle(500);
        assertEquals(Arrays.asList(0L, 1001L), ids(home));
        LViSServer.publishElement("latest-2", json("{type: 'data', id: 1101, content_type: 'article', custom_fields: {tags: ['SAM']}}"));
        AppRun.idle(500);
        assertEquals(Arrays.asList(0L, 1101L, 1001L), ids(home));
    }
}
