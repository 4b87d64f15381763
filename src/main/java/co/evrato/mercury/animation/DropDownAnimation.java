/*
 * Animates a view's layout height frame by frame between zero and a target height. When unfolding,
 * the target is measured up front; when folding, it is read from the current height. For DOWN the
 * constructor already sets the height to 0 and makes the view visible, so the view collapses as
 * soon as the animation is built, even before it starts.
 */
package co.evrato.mercury.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Unfolds a view downwards from no height to its full height (direction DOWN), or folds it up to
 * no height and hides it (direction UP, 0). At the end the view's own layout height is restored.
 */
public class DropDownAnimation extends Animation {
    public static final int UP = 0;
    public static final int DOWN = 1;

    private final View view;
    private final boolean down;
    private final int fullHeight;
    private final int layoutHeight;

    public DropDownAnimation(View view, int direction) {
        this.view = view;
        // Any direction other than UP counts as DOWN.
        this.down = direction != UP;
        // Saved so it can be restored on the last frame, which lets a WRAP_CONTENT or MATCH_PARENT
        // height (negative constants) survive the animation.
        layoutHeight = view.getLayoutParams().height;
        if (down) {
            View parent = (View) view.getParent();
            // Measuring at the parent's exact width gives the height the view will wrap to at that
            // width; without a laid-out parent, the width is left unbounded.
            int widthSpec = parent != null && parent.getWidth() > 0
                    ? View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            // A fixed positive layout height is measured exactly. WRAP_CONTENT and MATCH_PARENT
            // are measured unbounded, which gives the content's height.
            view.measure(widthSpec, layoutHeight > 0
                    ? View.MeasureSpec.makeMeasureSpec(layoutHeight, View.MeasureSpec.EXACTLY)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            fullHeight = view.getMeasuredHeight();
            view.getLayoutParams().height = 0;
            view.setVisibility(View.VISIBLE);
        } else {
            fullHeight = view.getHeight();
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (interpolatedTime < 1) {
            // Example: with fullHeight 300 and interpolatedTime 0.25, the height is 75 when
            // unfolding and 225 when folding.
            view.getLayoutParams().height = (int) (fullHeight * (down ? interpolatedTime : 1 - interpolatedTime));
        } else {
            // The last frame puts back the saved layout height rather than fullHeight, so the view
            // can resize later. When folding, the view is then hidden, because this height is no
            // longer 0.
            view.getLayoutParams().height = layoutHeight;
            if (!down) {
                view.setVisibility(View.GONE);
            }
        }
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
