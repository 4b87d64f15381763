/*
 * Exercises the static helpers of the tools package under Robolectric with native graphics, so
 * bitmap pixels are real. The helpers cover time and date formatting, device naming, bitmap
 * tinting, a height-resizing animation, URL and number parsing, URL decoding, and the intents
 * started for links and tweets. Each test calls a helper directly and checks either its result or
 * the intent recorded by the activity's shadow.
 */
package co.evrato.mercury.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.models.User;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsTest {
    @Test
    public void convertsSecondsAndDates() {
        // 90061 seconds is 25 hours, 1 minute and 1 second, and the hours are not wrapped at 24;
        // the day form shows the same time as 1 day, 01:01.
        assertEquals("25:01:01", DateTimeTools.convertSecondsToHMmSs(90061));
        assertEquals("01 01:01", DateTimeTools.convertSecondsToDHM(90061));
        // Noon UTC, the same day in any time zone within 11 hours of UTC
        assertEquals("14 Nov", DateTimeTools.getFormattedDateXF_DR(1699963200L));
    }

    @Test
    public void namesTheDeviceWithItsManufacturerOnce() {
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G960F");
        // The manufacturer is capitalised and put before the model. When the model already starts
        // with it, as motorola one does, only the model is shown, capitalised.
        assertEquals("Samsung SM-G960F", DeviceTools.getDeviceModel());
        ShadowBuild.setManufacturer("motorola");
        ShadowBuild.setModel("motorola one");
        assertEquals("Motorola one", DeviceTools.getDeviceModel());
    }

    @Test
    public void colorsEveryVisiblePixelAndKeepsTransparentOnes() {
        Bitmap source = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
        source.setPixel(0, 0, Color.RED);
        source.setPixel(1, 0, Color.argb(128, 0, 255, 0));
        // Each visible pixel takes the tint's colour but keeps its own alpha, so half-transparent
        // green becomes half-transparent blue. Fully transparent pixels stay transparent, and the
        // source bitmap is left unchanged.
        Bitmap colored = BitmapTools.getColoredBitmap(source, Color.BLUE);
        assertEquals(Color.BLUE, colored.getPixel(0, 0));
        assertEquals(Color.argb(128, 0, 0, 255), colored.getPixel(1, 0));
        assertEquals(Color.TRANSPARENT, colored.getPixel(2, 0));
        assertEquals(Color.RED, source.getPixel(0, 0));
    }

    @Test
    public void resizeAnimationMovesHeightFromStartToTarget() {
        View view = new View(RuntimeEnvironment.getApplication());
        view.setLayoutParams(new ViewGroup.LayoutParams(100, 200));
        AnimationTools.ResizeAnimation animation = new AnimationTools.ResizeAnimation(view, 0, 200);
        // initialize must run before getTransformation. With start time 0 and duration 100, times
        // 50 and 100 are the halfway point and the end, where the height reads 100, midway from
        // 200, and then 0.
        animation.initialize(100, 200, 100, 400);
        animation.setDuration(100);
        animation.setStartTime(0);
        animation.getTransformation(50, new Transformation());
        assertEquals(100, view.getLayoutParams().height);
        animation.getTransformation(100, new Transformation());
        assertEquals(0, view.getLayoutParams().height);
    }

    @Test
    public void fixesUrlsOnceAndReadsNumbersAndEscapes() {
        assertNull(UrlTools.fixUrl(null));
        // The leading space is trimmed, the scheme-relative URL gets https: and the space is
        // escaped; fixing an already fixed URL changes nothing.
        assertEquals("https://cdn.example/a%20b.png", UrlTools.fixUrl(" //cdn.example/a b.png"));
        assertEquals("https://cdn.example/a.png", UrlTools.fixUrl(UrlTools.fixUrl("cdn.example/a.png")));
        assertEquals("http://cdn.example/a.png", UrlTools.fixUrl("http://cdn.example/a.png"));

        assertTrue(DigitTools.isInteger("12"));
        assertFalse(DigitTools.isInteger("set_x"));
        assertFalse(DigitTools.isLong("null"));

        assertEquals("Tom & Jerry's \uD83C\uDFAC", HtmlTools.decodeUrl("Tom%20%26%20Jerry's%20%F0%9F%8E%AC"));
        // A percent sign that is not followed by a valid escape leaves the whole string as given,
        // and a plus sign is not turned into a space.
        assertEquals("100% + more", HtmlTools.decodeUrl("100% + more"));
    }

    @Test
    public void opensUrlsAndTweetsAndLinksTweetText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UrlTools.openUrlInternally(activity, "//show.example/vote", android.R.color.black);
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://show.example/vote", intent.getDataString());
        // The toolbar colour extra holds the resolved colour of the resource id passed in, not the
        // id itself.
        assertEquals(Color.BLACK, intent.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0));

        Tweet tweet = new Tweet(1001, "hi", new User(5, "Ann", "ann", null), null);
        TweetTools.openTweet(activity, tweet);
        assertEquals("https://twitter.com/ann/status/1001", Shadows.shadowOf(activity).getNextStartedActivity().getDataString());
        TweetTools.likeTweet(activity, tweet);
        assertEquals("https://twitter.com/intent/like?tweet_id=1001", Shadows.shadowOf(activity).getNextStartedActivity().getDataString());

        TextView text = new TextView(activity);
        text.setText("Vote @ann #Final https://show.example");
        TweetTools.linkifyTweetText(text);
        // The mention, hashtag and address give three links, and the one at index 1 leads to the
        // mentioned user's profile.
        assertEquals(3, text.getUrls().length);
        assertEquals("https://twitter.com/ann", text.getUrls()[1].getURL());
    }
}
