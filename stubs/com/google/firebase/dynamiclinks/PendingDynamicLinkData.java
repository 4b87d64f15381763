// Stand-in for Firebase Dynamic Links' PendingDynamicLinkData (not served): the deep link that a
// received dynamic link carries.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public final class PendingDynamicLinkData {

    private final Uri link;

    PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
