package co.evrato.fancompanion.util;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.fancompanion.lvis.LViSBridge;
import co.evrato.fancompanion.model.GridCell;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReactionsHelper {

    /**
     * Fills the container with one emoji and its count per reaction of the element's reactions
     * set. The set N lists its emojis in the settings' "reactions_set_N" (a JSON array); the counts
     * are keyed by emoji, 0 when missing. A set the settings don't give leaves the container empty.
     */
    public static void renderReactions(Activity activity, LinearLayout container, JSONObject reactions, GridCell cell, boolean isDetail) {
        container.removeAllViews();
        JSONArray emojis;
        try {
            emojis = new JSONArray(AppSettings.getString("reactions_set_" + LViSBridge.Parser.getReactionsSet(cell.getElement())));
        } catch (JSONException e) {
            return;
        }
        for (int i = 0; i < emojis.length(); i++) {
            String emoji = emojis.optString(i);
            TextView view = new TextView(activity);
            view.setText(emoji + " " + (reactions == null ? 0 : reactions.optLong(emoji)));
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, isDetail ? 18 : 13);
            view.setGravity(Gravity.CENTER);
            container.addView(view, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
    }
}
