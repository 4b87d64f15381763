// Stand-in for Twitter Kit for Android (twitter-core / tweet-ui 3.3.0, not served): only the members the app calls.
// Twitter's tweets server can't be had: loadTweet answers from a local store of tweets, filled
// from stubs/data/tweets.json (a JSON array in the Twitter API's form; the system property
// twitter.tweets names another file) or by a run's own putTweet call.
package com.twitter.sdk.android.tweetui;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TweetUtils {
    private static Map<Long, Tweet> store;

    public static void putTweet(Tweet tweet) {
        getStore().put(tweet.id, tweet);
    }

    /** Answers on the main thread with the stored tweet, or a failure for an id not held. */
    public static void loadTweet(final long tweetId, final Callback<Tweet> callback) {
        final Tweet tweet = getStore().get(tweetId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (tweet != null) {
                    callback.success(new Result<>(tweet));
                } else {
                    callback.failure(new TwitterException("Tweet " + tweetId + " not found"));
                }
            }
        });
    }

    private static synchronized Map<Long, Tweet> getStore() {
        if (store == null) {
            store = new ConcurrentHashMap<>();
            File file = new File(System.getProperty("twitter.tweets", "stubs/data/tweets.json"));
            if (file.exists()) {
                try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                    Tweet[] tweets = new GsonBuilder()
                            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                            .create().fromJson(reader, Tweet[].class);
                    for (Tweet tweet : tweets) {
                        store.put(tweet.id, tweet);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return store;
    }
}
