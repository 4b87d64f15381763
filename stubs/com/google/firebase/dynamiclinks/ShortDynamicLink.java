// Stand-in for Firebase Dynamic Links' ShortDynamicLink (not served): the short link made by
// FirebaseDynamicLinks.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public final class ShortDynamicLink {

    private final Uri shortLink;

    ShortDynamicLink(Uri shortLink) {
        this.shortLink = shortLink;
    }

    public Uri getShortLink() {
        return shortLink;
    }
}
