// Stand-in for Twitter Kit for Android (twitter-core / tweet-ui 3.3.0, not served): only the members the app calls.
// Twitter's sign-in service can't be had, so a session is only made by a test's or a run's own
// call, as if a sign-in had happened; it carries the signed-in user that verifyCredentials answers with.
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.models.User;

public class TwitterSession {
    private final TwitterAuthToken authToken;
    private final User user;

    public TwitterSession(TwitterAuthToken authToken, User user) {
        this.authToken = authToken;
        this.user = user;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }

    public User getUser() {
        return user;
    }
}
