package co.evrato.mercury.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import co.evrato.mercury.MLog;

import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstagramTools {
    private static final String logTag = "InstagramTools";
    private static final Pattern META_TAG = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);

    /** Opens the post; Android hands it to the Instagram app where one is installed, else to the browser. */
    public static void openInstagramPost(Activity activity, String statusUrl) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(UrlTools.fixUrl(statusUrl))));
    }

    /**
     * Fetches the post page on the worker and reads its open-graph meta tags. The observer is
     * called on the worker with {statusUrl, user (og:title), imageUrl (og:image), videoUrl
     * (og:video)}; a value the page lacks, or every value after a failed fetch, is null.
     */
    public static void extractPictureAndVideoUrls(final String statusUrl, final Observer observer) {
        ThreadTools.getWorker().execute(new Runnable() {
            @Override
            public void run() {
                String[] result = new String[]{statusUrl, null, null, null};
                try {
                    String page = HttpTools.httpGet(UrlTools.fixUrl(statusUrl));
                    result[1] = readMeta(page, "og:title");
                    result[2] = readMeta(page, "og:image");
                    result[3] = readMeta(page, "og:video");
                } catch (Exception exception) {
                    MLog.d(logTag, "extractPictureAndVideoUrls onError = " + exception);
                }
                observer.update(null, result);
            }
        });
    }

    // The content of the first <meta property="name" content="..."> tag, attributes in any order
    private static String readMeta(String page, String name) {
        Matcher tags = META_TAG.matcher(page);
        while (tags.find()) {
            String tag = tags.group();
            if (name.equals(readAttribute(tag, "property"))) {
                String content = readAttribute(tag, "content");
                return content == null ? null : content.replace("&amp;", "&");
            }
        }
        return null;
    }

    private static String readAttribute(String tag, String attribute) {
        Matcher matcher = Pattern.compile("\\s" + attribute + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)')",
                Pattern.CASE_INSENSITIVE).matcher(tag);
        if (!matcher.find()) {
            return null;
        }
        return matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
    }
}
