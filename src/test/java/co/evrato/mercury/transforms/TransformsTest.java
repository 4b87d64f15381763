/*
 * Feeds a 200 by 100 solid red bitmap to the circle and rounded-square transforms. It checks that
 * each returns the 100 by 100 centre square with its corners cut away.
 */
package co.evrato.mercury.transforms;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransformsTest {
    private static Bitmap redBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    @Test
    public void cropsTheCentreSquareToACircleOrRoundedSquare() {
        Bitmap circle = new CircleTransform().transform(redBitmap());
        assertEquals(100, circle.getWidth());
        assertEquals(100, circle.getHeight());
        assertEquals(Color.RED, circle.getPixel(50, 50));
        // Pixel (5, 5) lies about 64 pixels from the centre (50, 50), outside the radius of 50, so
        // it is cleared.
        assertEquals(Color.TRANSPARENT, circle.getPixel(5, 5));

        Bitmap rounded = new RoundedSquareTransform().transform(redBitmap());
        assertEquals(100, rounded.getWidth());
        assertEquals(Color.TRANSPARENT, rounded.getPixel(0, 0));
        // The rounded corner clears (0, 0), but its radius is small enough that (5, 5) keeps its
        // colour.
        assertEquals(Color.RED, rounded.getPixel(5, 5));
    }
}
