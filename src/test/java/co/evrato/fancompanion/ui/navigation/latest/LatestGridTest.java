/*
 * Robolectric tests of the latest grid as the app builds it from the local LViS server's sample
 * project. Each test starts the servers, launches home through AppRun and reads the grid through
 * the static helpers, which LatestDetailTest and LatestFilterTest also use: ids lists the cells'
 * element ids, cell scrolls to one and returns its view, and open clicks it. The tests cover
 * paging in older events on scroll, live publish, update and revoke, the popup that holds new
 * elements while scrolled down, reaction updates outside layout, and the reconnection banner.
 */
package co.evrato.fancompanion.ui.navigation.latest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import co.evrato.fancompanion.AppRun;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.lvis.ContentTracker;
import co.evrato.fancompanion.model.GridCell;
import co.evrato.fancompanion.ui.HomeActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observer;

import local.LViSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The latest grid as the app joins it (AppRun: launcher → HomeActivity → LatestFragment), fed by
 * the LViS replacement with the sample project; the shared helpers serve the filter and detail
 * tests too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LatestGridTest {

    @Before
    public void setUp() throws Exception {
        AppRun.startServers();
    }

    @After
    public void tearDown() {
        AppRun.stopServers();
    }

    /**
     * Parses relaxed JSON text such as unquoted keys and single quotes into an object.
     */
    static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /** The element ids of the grid's cells in order: the settings' promo is 0, a progress cell null. */
    static List<Long> ids(HomeActivity home) {
        List<Long> ids = new ArrayList<>();
        for (GridCell cell : home.getLatestFragment().getAdapterCells()) {
            ids.add(cell == null ? null : cell.getElement().getId());
        }
        return ids;
    }

    /**
     * The grid's RecyclerView inside the latest fragment's view.
     */
    static RecyclerView grid(HomeActivity home) {
        return (RecyclerView) home.getLatestFragment().getView().findViewById(R.id.grid);
    }

    /** Scrolls the cell of that element into view and returns it. */
    static View cell(HomeActivity home, long id) throws Exception {
        // The position comes from the current ids list; scrolling and then idling lets the grid
        // bind the holder before it is looked up.
        int position = ids(home).indexOf(id);
        grid(home).scrollToPosition(position);
        AppRun.idle(300);
        return grid(home).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Clicks the cell and waits, so whatever the tap opens or starts is in place before the caller
     * checks.
     */
    public static void open(HomeActivity home, long id) throws Exception {
        cell(home, id).performClick();
        AppRun.idle(500);
    }

    private static String title(HomeActivity home, long id) throws Exception {
        return ((TextView) cell(home, id).findViewById(R.id.title)).getText().toString();
    }

    /**
     * The new items popup's vertical offset: 0 while it shows, negative once it has moved away, as
     * the tests below expect.
     */
    private static float popupOffset(HomeActivity home) {
        return home.getLatestFragment().getView().findViewById(R.id.popup_new_items).getTranslationY();
    }

    /** An older "latest" event with four articles, ids from firstId. */
    private static void publishOlderEvent(String id, long startAt, long firstId) {
        StringBuilder elements = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            elements.append(i > 0 ? "," : "").append("{type: 'data', id: ").append(firstId + i)
                    .append(", content_type: 'article', published_at: ").append(startAt + i).append("}");
        }
        LViSServer.publishEvent(json("{id: '" + id + "', name: '" + id + "', start_at: " + startAt + ", end_at: " + (startAt + 500)
                + ", state: 'FINISHED', custom_fields: {event_type: 'latest'}, elements: [" + elements + "]}"));
    }

    @Test
    public void latestElementsBecomeCellsPageInOnScrollAndFollowTheServer() throws Exception {
        // Two older events, old-2 starting later than old-1, are waiting to page in.
        publishOlderEvent("old-1", 1765000000, 510);
        publishOlderEvent("old-2", 1765100000, 520);
        HomeActivity home = AppRun.launch(null);

        // The promo, the newest event's elements newest first, then the 24-plus event's.
        assertEquals(Arrays.asList(0L, 1005L, 1004L, 1003L, 1002L, 1001L, 901L), ids(home));
        // Every initial cell has an element type; a null progress cell here would fail.
        List<GridCell.Type> types = new ArrayList<>();
        for (GridCell cell : home.getLatestFragment().getAdapterCells()) {
            types.add(cell.getType());
        }
        assertEquals(Arrays.asList(GridCell.Type.Rectangle, GridCell.Type.Square, GridCell.Type.Square, GridCell.Type.Rectangle,
                GridCell.Type.Rectangle, GridCell.Type.Hero, GridCell.Type.Rectangle), types);
        assertEquals("Finalists", title(home, 1001));

        // Scrolling to the end pages in the older events until there are none; no progress cell stays.
        for (int i = 0; i < 3; i++) {
            // Each scroll to the last cell asks for the next older event; three passes are more
            // than the two events need.
            grid(home).scrollToPosition(ids(home).size() - 1);
            AppRun.idle(1000);
        }
        // old-2 pages in before old-1, each newest first, and no null progress cell remains at the
        // end.
        assertEquals(Arrays.asList(0L, 1005L, 1004L, 1003L, 1002L, 1001L, 901L, 523L, 522L, 521L, 520L, 513L, 512L, 511L, 510L), ids(home));

        // Scrolled to the top, a newly published element goes straight into the grid instead of
        // waiting behind the popup.
        grid(home).scrollToPosition(0);
        AppRun.idle(500);
        LViSServer.publishElement("latest-2", json("{type: 'data', id: 1100, content_type: 'article', custom_fields: {title_text: 'Just in'}}"));
        AppRun.idle(500);
        assertEquals(Long.valueOf(1100), ids(home).get(1));
        assertEquals("Just in", title(home, 1100));

        // An update rebinds the cell, which keeps its type.
        LViSServer.updateElement("latest-2", json("{id: 1001, custom_fields: {title_text: 'The final four', hero: true}}"));
        AppRun.idle(500);
        assertEquals("The final four", title(home, 1001));
        // Though the update sets hero again, the check is that 1001's type is still Hero after the
        // rebind.
        assertEquals(GridCell.Type.Hero, home.getLatestFragment().getAdapterCells().get(ids(home).indexOf(1001L)).getType());

        LViSServer.revokeElement("latest-2", 1100);
        AppRun.idle(500);
        assertEquals(-1, ids(home).indexOf(1100L));
        // Fifteen cells: the sixteen after the insert less the revoked 1100.
        assertEquals(15, ids(home).size());
    }

    @Test
    public void elementsPublishedWhileScrolledDownWaitBehindThePopup() throws Exception {
        HomeActivity home = AppRun.launch(null);
        List<Long> before = ids(home);
        // Fetching 901's cell scrolls the grid down to the end.
        assertNotNull(cell(home, 901));

        LViSServer.publishElement("latest-2", json("{type: 'data', id: 1100, content_type: 'article', custom_fields: {title_text: 'Just in'}}"));
        AppRun.idle(500);
        // While scrolled down the new element is held back, so the grid is unchanged and the popup
        // shows.
        assertEquals(before, ids(home));
        assertEquals(0f, popupOffset(home), 0.01f);

        // Clicking the popup inserts the held element after the promo, scrolls to the top and
        // moves the popup away.
        home.getLatestFragment().getView().findViewById(R.id.popup_new_items).performClick();
        AppRun.idle(1000);
        assertEquals(Long.valueOf(1100), ids(home).get(1));
        assertEquals(0, ((LinearLayoutManager) grid(home).getLayoutManager()).findFirstVisibleItemPosition());
        assertTrue(popupOffset(home) < 0);
    }

    @Test
    public void changedReactionCountsRefreshTheGridOutsideItsLayout() throws Exception {
        HomeActivity home = AppRun.launch(null);
        // Binds 1001's cell before the observer is wrapped.
        cell(home, 1001);
        List<Boolean> duringLayout = new ArrayList<>();
        Observer adapter = ContentTracker.cacheObserver;
        // Wraps the grid's cache observer to record, on each call, whether the grid is in layout,
        // then passes the call on.
        ContentTracker.cacheObserver = (observable, changed) -> {
            duringLayout.add(grid(home).isComputingLayout());
            adapter.update(observable, changed);
        };

        LViSServer.updateElement("latest-2", json("{id: 1001, custom_fields: {title_text: 'Meet the finalists', hero: true,"
                + " reactions_set: 'set_1', reactions: {'\\u2764\\ufe0f': 13}}}"));
        AppRun.idle(500);
        // Exactly one refresh arrived, and not during layout.
        assertEquals(Arrays.asList(false), duringLayout);
    }

    @Test
    public void reconnectionBannerShowsWhileTheConnectionIsDown() throws Exception {
        HomeActivity home = AppRun.launch(null);
        TextView banner = home.getLatestFragment().getReconnectionView();
        assertEquals(View.GONE, banner.getVisibility());

        // Dropping the connection shows the banner with its countdown at 1.
        LViSServer.dropConnection();
        AppRun.idle(300);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(home.getString(R.string.reconnection_countdown, 1), banner.getText().toString());

        // The attempts fail while the server is down, then the next one reinitialises and the
        // element published meanwhile reaches the grid.
        LViSServer.publishElement("latest-2", json("{type: 'data', id: 1100, content_type: 'article'}"));
        AppRun.idle(2000);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(-1, ids(home).indexOf(1100L));
        LViSServer.restoreConnection();
        // After the connection is restored, the banner hides and 1100 appears right after the
        // promo.
        AppRun.idle(5000);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(Long.valueOf(1100), ids(home).get(1));
    }
}
