/*
 * Maps event elements to grid cells by layout type. History lists are walked in order: hero frames
 * become Hero cells, two consecutive regular non-hero elements become a pair of Square cells, and
 * everything else becomes a Rectangle. A single published element becomes only Hero or Rectangle.
 * findShiftValuePublishedElement counts the newer elements ahead of where a published element
 * belongs.
 */
package co.evrato.fancompanion.util;

import co.evrato.fancompanion.lvis.LViSBridge;
import co.evrato.fancompanion.model.GridCell;
import co.evrato.mercury.MLog;

import java.util.ArrayList;
import java.util.List;

import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.base.Element;
import uk.co.evrato.lvis.model.elements.base.Frame;

public class GridHelper {

    private static final String TAG = GridHelper.class.getSimpleName();

    public static List<GridCell> wrapHistoryElements(Event event, List<Element> elements) {
        List<GridCell> result = new ArrayList<>();
        // Example: regular A, regular B, regular C, hero D gives Square A, Square B, Rectangle C
        // (its follower is a hero), then Hero D. The last element can never start a pair.
        for (int i = 0; i < elements.size(); i++) {
            if (isHeroElement(elements.get(i))) {
                result.add(new GridCell(GridCell.Type.Hero, event, elements.get(i)));
            }
            else if (isRegularElement(elements.get(i)) && i != elements.size() - 1 &&
                    isRegularElement(elements.get(i + 1)) && !isHeroElement(elements.get(i + 1))) {
                result.add(new GridCell(GridCell.Type.Square, event, elements.get(i)));
                result.add(new GridCell(GridCell.Type.Square, event, elements.get(i + 1)));
                // Skips the partner element already placed as the second Square.
                ++i;
            }
            else {
                result.add(new GridCell(GridCell.Type.Rectangle, event, elements.get(i)));
            }
        }
        return result;
    }

    public static GridCell wrapPublishedElement(Event event, Element element) {
        if (isHeroElement(element)) {
            return new GridCell(GridCell.Type.Hero, event, element);
        }
        else {
            return new GridCell(GridCell.Type.Rectangle, event, element);
        }
    }

    private static boolean isHeroElement(Element element) {
        // Counts as hero only when the frame's custom fields contain a hero entry that is true;
        // missing fields mean false.
        Frame frame = ((Frame)element);
        if (frame != null &&
                frame.getCustomFields() != null &&
                frame.getCustomFields().has("hero") &&
                frame.getCustomFields().get("hero").getAsBoolean()) {
            return true;
        }
        else {
            return false;
        }
    }

    private static boolean isRegularElement(Element element) {
        if (LViSBridge.isVideoElement(element) || LViSBridge.isMPUElement(element)
                || LViSBridge.isPromoTileElement(element) || LViSBridge.isSSTOElement(element)) {
            return false;

        }
        else {
            return true;
        }
    }

    /**
     * Walks cells from the top, skipping null cells, cells without an element and promo elements.
     * It counts elements published strictly later than the new one and stops at the first that is
     * not newer. Example: times 50, 40, 30 and a new element at 35 give a shift of 2. An exception
     * returns the count reached so far.
     */
    public static int findShiftValuePublishedElement(List<GridCell> currentList, Element publishedElement) {
        int elementShift = 0;
        try {
            long publishedAt = publishedElement.getPublishedAt();
            for (int i = 0; i < currentList.size(); i++) {
                if (currentList.get(i) != null) {
                    Element element = currentList.get(i).getElement();
                    if (element != null && !LViSBridge.isPromoElement(element)) {
                        if (element.getPublishedAt() <= publishedAt) {
                            break;
                        }
                        else {
                            elementShift++;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        MLog.d(TAG, "elementShift = " + elementShift);
        return elementShift;
    }
}
