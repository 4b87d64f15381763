// Stand-in for Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links, not served):
// the link service can't be had, so short links are made and resolved here. A short link is
// "https://<domain>/<code>", the code computed from the long link, and resolves back to it.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FirebaseDynamicLinks {

    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    private final Map<String, Uri> longLinks = new ConcurrentHashMap<>();

    private FirebaseDynamicLinks() {
    }

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder(this);
    }

    Uri shorten(Uri longLink) {
        String code = Long.toString(longLink.toString().hashCode() & 0xffffffffL, 36);
        Uri shortLink = new Uri.Builder().scheme("https").authority(longLink.getAuthority()).appendPath(code).build();
        longLinks.put(shortLink.toString(), longLink);
        return shortLink;
    }

    /**
     * The deep link that the intent's dynamic link carries (short or long form), or null data when
     * the intent carries none.
     */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data != null && longLinks.containsKey(data.toString())) {
            data = longLinks.get(data.toString());
        }
        String link = data != null && data.isHierarchical() ? data.getQueryParameter("link") : null;
        return Tasks.forResult(link == null ? null : new PendingDynamicLinkData(Uri.parse(link)));
    }
}
