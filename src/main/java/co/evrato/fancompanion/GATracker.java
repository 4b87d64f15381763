/*
 * Builds one analytics bundle per hit and logs it under a single fixed event name, so category,
 * action and label travel as parameters rather than as the event's name. All three trackEvent
 * overloads go through hit, which sets category and action and adds the label only when it is
 * non-null; the four-argument form then adds a long value. The nested classes hold the strings
 * that callers pass in.
 */
package co.evrato.fancompanion;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends the app's tracking hits (category, action, optional label and value) to the analytics
 * service, one event per hit.
 */
public class GATracker {

    /**
     * Every hit is logged under this one name, so reports tell hits apart only by the bundle's
     * parameters.
     */
    public static final String EVENT = "ga_event";

    public static class Category {
        public static final String AD_BANNER = "Ad Banner";
        public static final String AD_SCROLL = "Ad Scroll";
        public static final String ARTICLE = "Article";
        public static final String AUTOPLAY_VIDEO = "Autoplay Video";
        public static final String DISCOVER = "Discover";
        public static final String GALLERY = "Gallery";
        public static final String GRID = "Grid";
        public static final String HEADER_AD = "Header Ad";
        public static final String MORE = "More";
        public static final String MPU = "MPU";
        public static final String NAV = "Nav";
        public static final String PROMO_TILE = "Promo Tile";
        public static final String REPORT_PROBLEM = "Report Problem";
        public static final String SELFIE_FILTERS = "Selfie Filters";
        public static final String TOP_NAV = "Top Nav";
        public static final String VIDEO = "Video";
        public static final String VOTE = "Vote";
        public static final String XPLORE = "Xplore";
    }

    public static class Action {
        public static final String CLICK = "Click";
        public static final String DISCOVER = "Discover";
        public static final String IMPRESSION = "Impression";
        public static final String MUTE = "Mute";
        public static final String UNMUTE = "Unmute";
        public static final String PLAY = "Play";
        public static final String SUBMIT = "Submit";
        public static final String VIEW = "View";
    }

    public static class Label {
        public static final String REGISTER = "Register";
        public static final String THANKS_FOR_VOTE = "Thanks For Vote";
        public static final String VOTE_NOT_OPEN = "Vote Not Open";
        public static final String VOTE_OPEN = "Vote Open";
    }

    /**
     * Obtained once per tracker from the given context; every overload logs through it.
     */
    private final FirebaseAnalytics analytics;

    public GATracker(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Same as the three-argument form with no label, so the bundle holds only category and action.
     */
    public void trackEvent(String category, String action) {
        trackEvent(category, action, null);
    }

    public void trackEvent(String category, String action, String label) {
        analytics.logEvent(EVENT, hit(category, action, label));
    }

    /**
     * The value goes in after hit has built the bundle, so it sits beside any label under the key
     * "value".
     */
    public void trackEvent(String category, String action, String label, long value) {
        Bundle hit = hit(category, action, label);
        hit.putLong("value", value);
        analytics.logEvent(EVENT, hit);
    }

    private static Bundle hit(String category, String action, String label) {
        Bundle hit = new Bundle();
        hit.putString("category", category);
        hit.putString("action", action);
        // A null label leaves the key out of the bundle instead of storing null.
        if (label != null) {
            hit.putString("label", label);
        }
        return hit;
    }
}
