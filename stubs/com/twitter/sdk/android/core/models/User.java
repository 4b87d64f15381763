// Stand-in for Twitter Kit for Android (twitter-core / tweet-ui 3.3.0, not served): only the members the app calls.
package com.twitter.sdk.android.core.models;

public class User {
    public final long id;
    public final String name;
    public final String screenName;
    public final String profileImageUrl;

    public User(long id, String name, String screenName, String profileImageUrl) {
        this.id = id;
        this.name = name;
        this.screenName = screenName;
        this.profileImageUrl = profileImageUrl;
    }

    public long getId() {
        return id;
    }
}
