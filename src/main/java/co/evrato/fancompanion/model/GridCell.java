package co.evrato.fancompanion.model;

import co.evrato.mercury.tools.PrefsTools;

import java.util.Set;

import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.base.Element;

/**
 * One cell of the grid: an element of an event, laid out as the type says. Two cells are equal
 * when they hold the same element, whatever their type.
 */
public class GridCell {

    public enum Type { Hero, Rectangle, Square }

    public static final String KEY_VIEWED_ELEMENTS = "key_viewed_elements";

    private final Type type;
    private final Event event;
    private final Element element;

    public GridCell(Type type, Event event, Element element) {
        this.type = type;
        this.event = event;
        this.element = element;
    }

    public Type getType() {
        return type;
    }

    public Event getEvent() {
        return event;
    }

    public Element getElement() {
        return element;
    }

    /** Marks the element viewed; the ids are kept in the preferences. */
    public void view() {
        if (element == null) return;
        Set<String> viewed = PrefsTools.readSet(KEY_VIEWED_ELEMENTS);
        if (viewed.add(String.valueOf(element.getId()))) {
            PrefsTools.writeSet(KEY_VIEWED_ELEMENTS, viewed);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GridCell)) return false;
        Element other = ((GridCell) o).element;
        return element == other || (element != null && other != null
                && element.getClass() == other.getClass() && element.getId() == other.getId());
    }

    @Override
    public int hashCode() {
        return element == null ? 0 : Long.valueOf(element.getId()).hashCode();
    }
}
