/*
 * Tests DeepLinksHelper's reading of query parameters and app URIs, then a round trip in which a
 * long link becomes a short link and the short link, received in an intent, resolves back to the
 * long one. Each callback is an (o, arg) lambda that appends arg to answers, so indices follow the
 * order in which the callbacks ran, and the main looper is drained before they are read.
 */
package co.evrato.fancompanion.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeepLinksHelperTest {

    /**
     * Collects every callback argument in the order the callbacks ran.
     */
    private final List<Object> answers = new ArrayList<>();

    @Test
    public void urlParameterAndAppUri() {
        // The value is the text after "appUri=" up to the next "&".
        assertEquals("/home", DeepLinksHelper.getUrlParameter("a?x=1&appUri=/home&y=2", "appUri"));
        // A missing parameter gives an empty string, not null.
        assertEquals("", DeepLinksHelper.getUrlParameter("a?x=1", "elementId"));
        assertEquals("/home", DeepLinksHelper.getAppUri("https://app.example/?appUri=/home&eventId=5"));
        // For a path with no host, the app URI is the part before the "?".
        assertEquals("/vote", DeepLinksHelper.getAppUri("/vote?eventId=5"));
    }

    @Test
    public void aCreatedShortLinkIsReceivedAsTheLinkItStandsFor() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String link = "https://app.example/?appUri=/vote&eventId=vote-1";

        DeepLinksHelper.createDeepLink(activity, "Vote now", "https://img.example/vote.png", link, (o, arg) -> answers.add(arg));
        // Runs the queued main-thread work so the create callback has fired before index 0 is
        // read.
        ShadowLooper.idleMainLooper();
        Uri shortLink = (Uri) answers.get(0);
        // The short link uses a different host and differs from the long link it stands for.
        assertTrue(shortLink.toString().startsWith("https://links.example/"));
        assertNotEquals(link, shortLink.toString());

        DeepLinksHelper.receiveDeepLink(activity, new Intent(Intent.ACTION_VIEW, shortLink), (o, arg) -> answers.add(arg));
        // An intent with no data is still answered, with null at index 2.
        DeepLinksHelper.receiveDeepLink(activity, new Intent(), (o, arg) -> answers.add(arg));
        ShadowLooper.idleMainLooper();
        // Index 1 is the short link resolved back to the original long link.
        assertEquals(Uri.parse(link), answers.get(1));
        assertNull(answers.get(2));
    }
}
