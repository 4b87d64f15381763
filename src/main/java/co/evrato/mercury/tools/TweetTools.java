/*
 * Builds twitter.com addresses from a tweet's id and its author's screen name and opens them
 * through UrlTools.openUrlExternally. The linkify method adds three link passes to a TextView.
 */
package co.evrato.mercury.tools;

import android.app.Activity;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.twitter.sdk.android.core.models.Tweet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Opens a tweet and its reply, retweet and like actions through Twitter's web intents, and makes
 * a tweet's links, @mentions and #hashtags clickable.
 */
public class TweetTools {
    private static final String TWITTER = "https://twitter.com/";

    public static void openTweet(Activity activity, Tweet tweet) {
        UrlTools.openUrlExternally(activity, TWITTER + tweet.user.screenName + "/status/" + tweet.id);
    }

    public static void replyTweet(Activity activity, Tweet tweet) {
        UrlTools.openUrlExternally(activity, TWITTER + "intent/tweet?in_reply_to=" + tweet.id);
    }

    public static void retweetTweet(Activity activity, Tweet tweet) {
        UrlTools.openUrlExternally(activity, TWITTER + "intent/retweet?tweet_id=" + tweet.id);
    }

    public static void likeTweet(Activity activity, Tweet tweet) {
        UrlTools.openUrlExternally(activity, TWITTER + "intent/like?tweet_id=" + tweet.id);
    }

    public static void linkifyTweetText(TextView textView) {
        // Web URLs go first because the mask form of addLinks clears existing URL spans, which
        // would drop the mention and hashtag links added below.
        Linkify.addLinks(textView, Linkify.WEB_URLS);
        Linkify.addLinks(textView, Pattern.compile("@(\\w+)"), TWITTER, null, new Linkify.TransformFilter() {
            @Override
            public String transformUrl(Matcher match, String url) {
                return match.group(1);
            }
        });
        Linkify.addLinks(textView, Pattern.compile("#(\\w+)"), TWITTER + "hashtag/", null, new Linkify.TransformFilter() {
            @Override
            public String transformUrl(Matcher match, String url) {
                return match.group(1);
            }
        });
        // Without this movement method the added spans would not respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
