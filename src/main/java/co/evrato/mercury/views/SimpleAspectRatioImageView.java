package co.evrato.mercury.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The grid's image view: an AspectRatioImageView (setAspectRatio takes height / width).
 */
public class SimpleAspectRatioImageView extends AspectRatioImageView {

    public SimpleAspectRatioImageView(Context context) {
        super(context);
    }

    public SimpleAspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
