// Stand-in for Twitter Kit for Android (twitter-core / tweet-ui 3.3.0, not served): only the members the app calls.
// Twitter's API server can't be had: verifyCredentials answers with the session's own user.
package com.twitter.sdk.android.core.services;

import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.User;

public class AccountService {
    /** A request that answers its callback later on the main thread, as Twitter Kit's calls do. */
    public interface Call<T> {
        void enqueue(Callback<T> callback);
    }

    private final TwitterSession session;

    public AccountService(TwitterSession session) {
        this.session = session;
    }

    public Call<User> verifyCredentials(Boolean includeEntities, Boolean skipStatus, Boolean includeEmail) {
        return new Call<User>() {
            @Override
            public void enqueue(final Callback<User> callback) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (session == null || session.getAuthToken() == null) {
                            callback.failure(new TwitterException("No signed-in session"));
                        } else {
                            callback.success(new Result<>(session.getUser()));
                        }
                    }
                });
            }
        };
    }
}
