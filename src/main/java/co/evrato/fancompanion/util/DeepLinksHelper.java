/*
 * Reads parameters out of link strings and wraps Firebase Dynamic Links in both directions.
 * receiveDeepLink resolves the link carried by an incoming intent, and createDeepLink builds a
 * short shareable link. Both report asynchronously through a java.util.Observer, passing null as
 * the observable and either the Uri or null when nothing was found or the request failed.
 */
package co.evrato.fancompanion.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import co.evrato.mercury.tools.PopupTools;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import java.util.Observer;

public class DeepLinksHelper {

    /**
     * Returns the text from one character past the first match of key up to the next '&', '?' or
     * the end of the string, or "" when key is absent. Example: "a?x=1&y=2" with key "y" gives
     * start = 6 + 1 + 1 = 8 and result "2".
     */
    public static String getUrlParameter(String url, String key) {
        if (!url.contains(key)) {
            return "";
        }
        int start = url.indexOf(key) + key.length() + 1;
        int i = start;
        while (i < url.length() && url.charAt(i) != '&' && url.charAt(i) != '?') {
            i++;
        }
        return url.substring(start, i);
    }

    /**
     * Prefers an explicit appUri parameter and otherwise returns from the first '/' up to the next
     * '&' or '?': "host/path?x=1" gives "/path". With no '/', indexOf gives -1, charAt throws, and
     * the catch returns the input unchanged.
     */
    public static String getAppUri(String url) {
        try {
            if (url.contains("appUri")) {
                return getUrlParameter(url, "appUri");
            }
            int start = url.indexOf("/");
            int i = start;
            while (i < url.length() && url.charAt(i) != '&' && url.charAt(i) != '?') {
                i++;
            }
            return url.substring(start, i);
        } catch (Exception e) {
            e.printStackTrace();
            return url;
        }
    }

    public static void receiveDeepLink(Activity activity, Intent fromIntent, Observer observer) {
        FirebaseAnalytics.getInstance(activity);
        // The listeners are registered with the activity, so Play Services removes them when it
        // stops and the observer may then never be called.
        FirebaseDynamicLinks.getInstance().getDynamicLink(fromIntent).addOnSuccessListener(activity, new OnSuccessListener<PendingDynamicLinkData>() {
            @Override
            public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                handleLink(pendingDynamicLinkData);
            }

            public void handleLink(PendingDynamicLinkData pendingDynamicLinkData) {
                Uri url = null;
                // A lookup that succeeds without a link gives null data, which the observer
                // receives as a null Uri, the same as a failure.
                if (pendingDynamicLinkData != null) {
                    url = pendingDynamicLinkData.getLink();
                }
                observer.update(null, url);
            }
        }).addOnFailureListener(activity, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                observer.update(null, null);
            }
        });
    }

    /**
     * Builds a short link to url with a social preview title and image, default Android parameters
     * and iOS parameters. The completion listener is not tied to the activity. On failure, any
     * exception message is shown as a toast before the observer gets null.
     */
    public static void createDeepLink(final Activity activity, String title, String imageUrl, String url, final Observer observer) {
        FirebaseDynamicLinks.getInstance().createDynamicLink().
                setLink(Uri.parse(url))
                .setSocialMetaTagParameters(
                        new DynamicLink.SocialMetaTagParameters.Builder().setTitle(title).setImageUrl(Uri.parse(imageUrl)).build())
                .setDynamicLinkDomain("links.example")
                .setAndroidParameters(new DynamicLink.AndroidParameters.Builder().build())
                .setIosParameters(
                        new DynamicLink.IosParameters.Builder("com.example.ios").build()).buildShortDynamicLink().
                addOnCompleteListener(new OnCompleteListener<ShortDynamicLink>() {
                    @Override
                    public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                        if (task.isSuccessful()) {
                            Uri shortLink = task.getResult().getShortLink();
                            observer.update(null, shortLink);
                        }
                        else {
                            if (task.getException() != null) {
                                PopupTools.showToast(activity, task.getException().getMessage());
                            }
                            observer.update(null, null);
                        }
                    }
                });

    }
}
