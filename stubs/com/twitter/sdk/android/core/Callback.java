// Stand-in for Twitter Kit for Android (twitter-core / tweet-ui 3.3.0, not served): only the members the app calls.
package com.twitter.sdk.android.core;

/** Receives the answer of an asynchronous Twitter call. */
public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
