// Stand-in for Twitter Kit for Android (twitter-core / tweet-ui 3.3.0, not served): only the members the app calls.
package com.twitter.sdk.android.core;

public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
