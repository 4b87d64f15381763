package co.evrato.mercury.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

public class UrlTools {
    /**
     * Trims the URL, gives a scheme to one that has none ("//host/..." or "host/...") and encodes
     * spaces. Null and empty input come back as they are; a fixed URL stays the same when fixed again.
     */
    public static String fixUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        String fixed = url.trim().replace(" ", "%20");
        if (fixed.startsWith("//")) {
            fixed = "https:" + fixed;
        } else if (!fixed.isEmpty() && !fixed.matches("(?s)^[a-zA-Z][a-zA-Z0-9+.-]*://.*")) {
            fixed = "https://" + fixed;
        }
        return fixed;
    }

    /** Opens the URL inside the app, in a custom tab whose toolbar has the colour colorRes. */
    public static void openUrlInternally(Activity activity, String url, int colorRes) {
        new CustomTabsIntent.Builder()
                .setToolbarColor(ContextCompat.getColor(activity, colorRes))
                .build()
                .launchUrl(activity, Uri.parse(fixUrl(url)));
    }

    /** Opens the URL in the browser. */
    public static void openUrlExternally(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fixUrl(url))));
    }
}
