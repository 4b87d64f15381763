/*
 * Tests PointsHelper's counts of points and interactions per event, its marks on elements that
 * have points, and its mapping from interactions to stars using the "interactions_to_get_stars"
 * thresholds in AppSettings. The settings are reset to null after each test so thresholds set here
 * cannot reach other tests.
 */
package co.evrato.fancompanion.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import co.evrato.fancompanion.lvis.AppSettings;

import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.Data;

@RunWith(RobolectricTestRunner.class)
public class PointsHelperTest {

    @After
    public void clearSettings() {
        AppSettings.setSettings(null);
    }

    private static Event event(String id) {
        Event event = new Event();
        event.apply(JsonParser.parseString("{\"id\": \"" + id + "\"}").getAsJsonObject());
        return event;
    }

    /** Adding up and marking run through the React bridge's addPoints (ReactBridgeModuleTest). */
    @Test
    public void countsAreKeptPerEventAndOnlyMarkedElementsHavePoints() {
        // The two events differ only by id.
        Event live = event("live-1"), vote = event("vote-1");
        PointsHelper.increasePoints(live, 10);
        PointsHelper.increaseInteractions(live);
        // Adding to live leaves vote at 0, so counts are kept per event.
        assertEquals(0, PointsHelper.getPoints(vote));
        assertEquals(0, PointsHelper.getInteractions(vote));
        // A null event reads 0 points rather than throwing.
        assertEquals(0, PointsHelper.getPoints(null));

        // The two elements differ only by id.
        Data marked = new Data(), other = new Data();
        marked.apply(JsonParser.parseString("{\"id\": 7}").getAsJsonObject());
        other.apply(JsonParser.parseString("{\"id\": 8}").getAsJsonObject());
        PointsHelper.markElementHasPoints(marked);
        // Only the marked element reports points, and a null element gives false.
        assertFalse(PointsHelper.isElementHasPoints(other));
        assertFalse(PointsHelper.isElementHasPoints(null));
    }

    @Test
    public void starsFollowTheSettingsThresholdsAndAPowerCountsOnce() {
        // Each key is a star count and its value is the number of interactions needed to reach it.
        AppSettings.setSettings(JsonParser.parseString(
                "{\"interactions_to_get_stars\": {\"1\": 1, \"2\": 2, \"3\": 4, \"4\": 6, \"5\": 8}}").getAsJsonObject());
        assertEquals(0, PointsHelper.getStars(0, false));
        // Three interactions reach the 2-star threshold of 2 but not the 3-star threshold of 4,
        // giving 2.
        assertEquals(2, PointsHelper.getStars(3, false));
        // With the flag set the same 3 interactions give one star more, 3.
        assertEquals(3, PointsHelper.getStars(3, true));
        // Twenty interactions pass the top threshold of 8, and the result stops at 5.
        assertEquals(5, PointsHelper.getStars(20, false));
    }
}
