/*
 * Tests how GridHelper lays history elements into grid cells and how far a newly published element
 * must shift in an existing list. data() builds each element from JSON with a content type, a hero
 * flag and one number used as both id and publish time. The first test checks the pairing of
 * regular elements into squares and the single cells for heroes, videos and odd elements; the
 * second counts newer elements, skipping promos and null cells.
 */
package co.evrato.fancompanion.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import co.evrato.fancompanion.model.GridCell;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import uk.co.evrato.lvis.model.elements.Data;
import uk.co.evrato.lvis.model.elements.base.Element;

@RunWith(RobolectricTestRunner.class)
public class GridHelperTest {

    /**
     * The one number serves as id and published_at, so each element is distinct and its order
     * follows the number.
     */
    private static Element data(String contentType, boolean hero, long publishedAt) {
        Data data = new Data();
        data.apply(JsonParser.parseString("{\"id\": " + publishedAt + ", \"published_at\": " + publishedAt
                + ", \"content_type\": \"" + contentType + "\", \"custom_fields\": {\"hero\": " + hero + "}}").getAsJsonObject());
        return data;
    }

    private static List<GridCell.Type> types(List<GridCell> cells) {
        List<GridCell.Type> types = new ArrayList<>();
        for (GridCell cell : cells) {
            types.add(cell.getType());
        }
        return types;
    }

    @Test
    public void wrapHistoryElementsPairsRegularElementsIntoSquares() {
        Element a = data("article", false, 1), b = data("article", false, 2), c = data("article", false, 3);
        // Three regular elements: a and b pair as two Squares, and c, left over, is a Rectangle.
        List<GridCell> cells = GridHelper.wrapHistoryElements(null, Arrays.asList(a, b, c));
        assertEquals(Arrays.asList(GridCell.Type.Square, GridCell.Type.Square, GridCell.Type.Rectangle), types(cells));
        // Each square is its own cell, so b sits in cell 1 and c in cell 2.
        assertSame(b, cells.get(1).getElement());
        assertSame(c, cells.get(2).getElement());

        // A regular element followed by a hero has no partner, so it becomes a Rectangle and the
        // hero keeps its own cell.
        assertEquals(Arrays.asList(GridCell.Type.Rectangle, GridCell.Type.Hero),
                types(GridHelper.wrapHistoryElements(null, Arrays.asList(a, data("article", true, 4)))));
        // A hero first leaves a and b free to pair after it.
        assertEquals(Arrays.asList(GridCell.Type.Hero, GridCell.Type.Square, GridCell.Type.Square),
                types(GridHelper.wrapHistoryElements(null, Arrays.asList(data("gallery", true, 5), a, b))));
        // a video is never paired, nor is the element before it
        assertEquals(Arrays.asList(GridCell.Type.Rectangle, GridCell.Type.Rectangle, GridCell.Type.Rectangle),
                types(GridHelper.wrapHistoryElements(null, Arrays.asList(a, data("video", false, 6), b))));
        // An empty list gives no cells.
        assertEquals(0, GridHelper.wrapHistoryElements(null, Collections.<Element>emptyList()).size());
    }

    @Test
    public void findShiftValueCountsNewerElementsSkippingPromos() {
        List<GridCell> cells = new ArrayList<>();
        for (Element element : Arrays.asList(data("article", false, 30), data("promo", false, 40),
                data("article", false, 20), data("article", false, 10))) {
            cells.add(new GridCell(GridCell.Type.Rectangle, null, element));
        }
        // The list is now 30, null, promo 40, 20, 10.
        cells.add(1, null);
        // For 25, only 30 and promo 40 are newer; the promo is skipped and the null cell passed
        // over, giving 1.
        assertEquals(1, GridHelper.findShiftValuePublishedElement(cells, data("article", false, 25)));
        // For 5, the three articles 30, 20 and 10 are newer, giving 3.
        assertEquals(3, GridHelper.findShiftValuePublishedElement(cells, data("article", false, 5)));
        // For 30 the count is 0, so an equal publish time does not count as newer.
        assertEquals(0, GridHelper.findShiftValuePublishedElement(cells, data("article", false, 30)));
    }
}
