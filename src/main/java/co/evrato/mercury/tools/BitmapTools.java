/*
 * Bitmap utilities: load an image from a URL, recolor a bitmap's visible shape to one color, gray
 * out an ImageView with a color filter, and wrap a bitmap as a circular drawable. The private
 * constructor keeps the class from being instantiated.
 */
package co.evrato.mercury.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class BitmapTools {
    private BitmapTools() {
        // Static functions only
    }

    /**
     * Blocks on network I/O in the calling thread, so call it off the main thread. Returns null
     * when the URL is malformed, the connection fails or the data cannot be decoded.
     */
    public static Bitmap getBitmap(String url) {
        Bitmap bitmap = null;

        try {
            URL bitmapUrl = new URL(url);
            URLConnection connection = bitmapUrl.openConnection();
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
            bitmap = BitmapFactory.decodeStream(bufferedInputStream);
            bufferedInputStream.close();
            inputStream.close();
        } catch (IOException exception) {
            exception.printStackTrace();
        }

        return bitmap;
    }

    public static Bitmap getColoredBitmap(Context context, int bitmapResId, int newColor) {
        Bitmap sourceBitmap = BitmapFactory.decodeResource(context.getResources(), bitmapResId);
        return getColoredBitmap(sourceBitmap, newColor);
    }

    /**
     * Keeps each pixel's shape and changes its color: every non-transparent pixel takes newColor's
     * RGB, with its alpha scaled by newColor's alpha. Source alpha 128 with newColor alpha 128
     * gives 128 × 128 / 255 ≈ 64.25, truncated to 64; with an opaque newColor it stays 128.
     */
    public static Bitmap getColoredBitmap(Bitmap sourceBitmap, int newColor) {
        int alpha = Color.alpha(newColor);
        int red = Color.red(newColor);
        int green = Color.green(newColor);
        int blue = Color.blue(newColor);

        int[] pixels = new int[sourceBitmap.getWidth() * sourceBitmap.getHeight()];
        sourceBitmap.getPixels(pixels, 0, sourceBitmap.getWidth(), 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());

        for (int i = 0; i < pixels.length; i++){
            int currentAlpha = Color.alpha(pixels[i]);
            // Fully transparent pixels keep their original value.
            if (currentAlpha != 0)
                pixels[i] = Color.argb((int) (currentAlpha * alpha / 255f), red, green, blue);
        }

        // The copy is mutable and ARGB_8888, so setPixels is allowed and alpha is kept; the source
        // bitmap is left unchanged.
        Bitmap resultBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        resultBitmap.setPixels(pixels, 0, sourceBitmap.getWidth(), 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());

        return resultBitmap;
    }

    public static void makeImageBlackWhite(ImageView imageView){
        // Saturation 0 maps every color to a gray; only the drawing is filtered, and the image's
        // bitmap is not altered.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        imageView.setColorFilter(filter);
    }

    public static Drawable createRoundedDrawable(Context context, Bitmap bitmap) {
        RoundedBitmapDrawable roundedBitmap = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
        roundedBitmap.setCircular(true);
        return roundedBitmap;
    }
}
