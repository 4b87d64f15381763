// Stand-in for Twitter Kit for Android (twitter-core / tweet-ui 3.3.0, not served): only the members the app calls.
// Fields follow the Twitter API's JSON, read with Gson's lower-case-with-underscores naming.
package com.twitter.sdk.android.core.models;

import java.util.List;

public class Tweet {
    public final long id;
    public final String text;
    public final User user;
    public final Entities extendedEntities;

    public Tweet(long id, String text, User user, Entities extendedEntities) {
        this.id = id;
        this.text = text;
        this.user = user;
        this.extendedEntities = extendedEntities;
    }

    public static class Entities {
        public List<Media> media;
    }

    public static class Media {
        public String mediaUrl;
        public VideoInfo videoInfo;
    }

    public static class VideoInfo {
        public List<Variant> variants;
    }

    public static class Variant {
        public String url;
    }
}
