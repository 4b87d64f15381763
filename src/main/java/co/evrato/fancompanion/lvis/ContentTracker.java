package co.evrato.fancompanion.lvis;

import com.google.gson.JsonElement;

import java.util.Collections;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.base.Element;
import uk.co.evrato.lvis.model.elements.base.Frame;

/**
 * Keeps the last reaction counts read for each element. When a read finds counts that differ from
 * the cached ones, cacheObserver is told with the list of changed elements.
 */
public class ContentTracker {

    public static Observer cacheObserver;

    private static final Map<Long, String> cache = new ConcurrentHashMap<>();

    /**
     * The element's reaction counts (its "reactions" custom field: reaction name to count), empty
     * when it has none.
     */
    public static JSONObject getReactionsResults(Event event, Element element) {
        JSONObject results = new JSONObject();
        if (element instanceof Frame && ((Frame) element).getCustomFields() != null) {
            JsonElement reactions = ((Frame) element).getCustomFields().get("reactions");
            if (reactions != null && reactions.isJsonObject()) {
                try {
                    results = new JSONObject(reactions.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (element != null) {
            String previous = cache.put(element.getId(), results.toString());
            Observer observer = cacheObserver;
            if (previous != null && !previous.equals(results.toString()) && observer != null) {
                observer.update(null, Collections.singletonList(element));
            }
        }
        return results;
    }
}
