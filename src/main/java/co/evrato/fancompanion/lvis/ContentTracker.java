package co.evrato.fancompanion.lvis;

import android.os.Handler;
import android.os.Looper;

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
 * the cached ones, cacheObserver is told with the list of changed elements, posted to the main
 * thread: reads happen while the grid binds a cell, when it can't be notified.
 */
public class ContentTracker {

    public static Observer cacheObserver;

    private static final Map<Long, String> cache = new ConcurrentHashMap<>();

    /**
     * The element's reaction counts (its "reactions" custom field: reaction name to count), empty
     * when it has none.
     */
    public static JSONObject getReactionsResults(Event event, final Element element) {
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
            final Observer observer = cacheObserver;
            if (previous != null && !previous.equals(results.toString()) && observer != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        observer.update(null, Collections.singletonList(element));
                    }
                });
            }
        }
        return results;
    }
}
