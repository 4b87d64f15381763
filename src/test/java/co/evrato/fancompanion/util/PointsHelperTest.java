package co.evrato.fancompanion.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

    @Test
    public void pointsAndInteractionsAreKeptPerEventApart() {
        Event live = event("live-1"), vote = event("vote-1");
        PointsHelper.increasePoints(live, 10);
        PointsHelper.increasePoints(live, 5);
        PointsHelper.increasePoints(vote, -3);
        PointsHelper.increaseInteractions(live);
        PointsHelper.increaseInteractions(live);

        assertEquals(15, PointsHelper.getPoints(live));
        assertEquals(-3, PointsHelper.getPoints(vote));
        assertEquals(2, PointsHelper.getInteractions(live));
        assertEquals(0, PointsHelper.getInteractions(vote));
        assertEquals(0, PointsHelper.getPoints(null));
    }

    @Test
    public void elementsMarkedWithPoints() {
        Data marked = new Data(), other = new Data();
        marked.apply(JsonParser.parseString("{\"id\": 7}").getAsJsonObject());
        other.apply(JsonParser.parseString("{\"id\": 8}").getAsJsonObject());
        PointsHelper.markElementHasPoints(marked);
        PointsHelper.markElementHasPoints(marked);

        assertTrue(PointsHelper.isElementHasPoints(marked));
        assertFalse(PointsHelper.isElementHasPoints(other));
        assertFalse(PointsHelper.isElementHasPoints(null));
    }

    @Test
    public void starsFollowTheSettingsThresholdsAndAPowerCountsOnce() {
        AppSettings.setSettings(JsonParser.parseString(
                "{\"interactions_to_get_stars\": {\"1\": 1, \"2\": 2, \"3\": 4, \"4\": 6, \"5\": 8}}").getAsJsonObject());
        assertEquals(0, PointsHelper.getStars(0, false));
        assertEquals(2, PointsHelper.getStars(3, false));
        assertEquals(3, PointsHelper.getStars(3, true));
        assertEquals(5, PointsHelper.getStars(20, false));
    }
}
