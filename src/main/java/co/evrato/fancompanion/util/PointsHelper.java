/*
 * Keeps per-event progress in preferences through PrefsTools: one shared set of element ids that
 * have already earned points, an interaction counter stored under the event id, and a points total
 * stored under "<id>_points", all as strings. getStars turns an interaction count into a 0–5
 * rating using AppSettings thresholds. A null element or event makes writers do nothing and
 * readers return false or 0.
 */
package co.evrato.fancompanion.util;

import android.text.TextUtils;

import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.mercury.MLog;
import co.evrato.mercury.tools.PrefsTools;

import java.util.Set;

import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.base.Element;

public class PointsHelper {

    private static final String TAG = PointsHelper.class.getSimpleName();

    public static void markElementHasPoints(Element element) {
        if (element == null) return;
        Set<String> set = PrefsTools.readSet("key_elements_with_points");
        // Writes back only when the id is new, so repeated marks leave the stored set unchanged.
        if (!set.contains(String.valueOf(element.getId()))) {
            set.add(String.valueOf(element.getId()));
            PrefsTools.writeSet("key_elements_with_points", set);
        }
    }

    public static boolean isElementHasPoints(Element element) {
        if (element  == null) return false;
        Set<String> set = PrefsTools.readSet("key_elements_with_points");
        return set.contains(String.valueOf(element.getId()));
    }

    public static void increaseInteractions(Event event) {
        MLog.d(TAG, "increaseInteractions event=" + event);
        if (event == null) return;
        String key =String.valueOf(event.getId());
        String interactionsCount = PrefsTools.readString(key);

        int interactions = 0;
        if (!TextUtils.isEmpty(interactionsCount)) {
            // An absent or empty stored value counts as 0, so the first call stores "1".
            interactions = Integer.valueOf(interactionsCount);
        }
        ++interactions;

        PrefsTools.writeString(key, String.valueOf(interactions));
        MLog.d(TAG, "increaseInteractions interactions=" + interactions);
    }

    public static int getInteractions(Event event) {
        if (event == null) return 0;
        String interactionsCount = PrefsTools.readString(String.valueOf(event.getId()));
        return !TextUtils.isEmpty(interactionsCount) ? Integer.valueOf(interactionsCount) : 0;
    }

    /**
     * Checks star levels from 5 down and returns the first threshold reached, or 0 if none is. A
     * used invincibility power counts as one extra interaction. If the thresholds for 5..1 stars
     * were 20, 15, 10, 5, 1, then 9 interactions with the power give 10, which earns 3 stars.
     */
    public static int getStars(int interactions, boolean invincibilityPowerUsed) {
        int stars = 0;
        for (int i = 5; i > 0; --i) {
            if (interactions + (invincibilityPowerUsed ? 1 : 0) >= AppSettings.getNumberOfInteractionsToGetStars(i)) {
                stars = i;
                break;
            }
        }
        return stars;
    }

    public static void increasePoints(Event event, int amount) {
        if (event == null) return;
        // The "_points" suffix keeps this total apart from the interaction counter, which uses the
        // bare event id as its key.
        String key = event.getId() + "_points";
        String currentPoints = PrefsTools.readString(key);

        int points = !TextUtils.isEmpty(currentPoints) ? Integer.valueOf(currentPoints) : 0;
        points += amount;
        PrefsTools.writeString(key, String.valueOf(points));
    }

    public static int getPoints(Event event) {
        if (event == null) return 0;
        String points = PrefsTools.readString(event.getId() + "_points");
        return !TextUtils.isEmpty(points) ? Integer.valueOf(points) : 0;
    }
}
