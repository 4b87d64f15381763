/*
 * Static helpers that start one-off view animations: scale pops, rotations, drop-downs,
 * cross-fades and alpha visibility changes. Two Animation subclasses interpolate a view's right
 * margin or its height frame by frame. Each helper builds its animation, sets duration and
 * interpolator, then starts it on the view at once. Only rotate reports completion, through an
 * AnimationFinishListener.
 */
package co.evrato.mercury.tools;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import co.evrato.mercury.animation.DropDownAnimation;

public class AnimationTools {
    /**
     * Grows the view from nothing to full size around its centre in 500 ms; the overshoot
     * interpolator carries it briefly past full size before it settles.
     */
    public static void scaleOvershoot(View view) {
        ScaleAnimation animation = new ScaleAnimation(0f, 1f, 0f, 1f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(500);
        animation.setInterpolator(new OvershootInterpolator());
        view.startAnimation(animation);
    }

    /**
     * Pulses between half and full size around the centre until the animation is cleared or
     * replaced, because REVERSE with INFINITE plays forward, then backward, without end.
     */
    public static void scaleOvershootRepeat(View view) {
        ScaleAnimation animation = new ScaleAnimation(0.5f, 1f, 0.5f, 1f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setDuration(500);
        animation.setInterpolator(new OvershootInterpolator());
        view.startAnimation(animation);
    }

    /**
     * Turns the view around its centre in 250 ms at constant speed. Fill-after keeps the final
     * angle once it ends; without it the view would snap back to degreesFrom. The listener's
     * onAnimationEnd is where callers act on completion.
     */
    public static void rotate(View view, int degreesFrom, int degreesTo, AnimationFinishListener animationFinishListener) {
        RotateAnimation rotateAnimation = new RotateAnimation(degreesFrom, degreesTo,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(250);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setFillEnabled(true);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setAnimationListener(animationFinishListener);
        view.startAnimation(rotateAnimation);
    }

    public static void dropDown(View view, int direction) {
        DropDownAnimation dropDownAnimation = new DropDownAnimation(view, direction);
        // Direction UP runs in 150 ms. Any other value runs in 250 ms.
        dropDownAnimation.setDuration(direction == DropDownAnimation.UP ? 150 : 250);
        dropDownAnimation.setInterpolator(new LinearInterpolator());
        view.startAnimation(dropDownAnimation);
    }

    // Fades one view into another
    public static void crossFade(final View viewToFadeIn, final View viewToFadeOut) {
        // The incoming view is made transparent and visible before its fade starts, so it does not
        // flash at full opacity.
        viewToFadeIn.setAlpha(0f);
        viewToFadeIn.setVisibility(View.VISIBLE);

        // Passing null drops any listener left on this view's property animator by an earlier
        // call, such as the GONE switch set below.
        viewToFadeIn.animate()
                .alpha(1f)
                .setDuration(200)
                .setListener(null);

        // The outgoing view becomes GONE only after its 200 ms fade ends, so it keeps its layout
        // space until then.
        viewToFadeOut.animate()
                .alpha(0f)
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        viewToFadeOut.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Uses the animator's default duration. The visibility is set only when the fade ends, so a
     * view being hidden stays in the layout until its alpha reaches 0.
     */
    public static void changeVisibilityWithAlpha(final View view, final boolean makeVisible) {
        view.animate()
                .alpha(makeVisible ? 1f : 0f)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(makeVisible ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
    }

    /**
     * Animates a view's right margin
     */
    public static class ResizeMarginAnimation extends Animation {
        private View view;
        private int startRightMargin;
        private final int targetRightMargin;

        /**
         * Takes the target margin before the current one; swapping them runs the animation
         * backwards.
         */
        public ResizeMarginAnimation(View view, int rightMargin, int currentMargin) {
            this.view = view;
            this.targetRightMargin = rightMargin;
            this.startRightMargin = currentMargin;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            // The cast requires the view to sit in a LinearLayout; other layout params throw
            // ClassCastException. Each frame interpolates in a straight line: start 0, target 100
            // and interpolatedTime 0.25 give 25, and the int cast truncates.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            params.rightMargin =
                    (int) (startRightMargin + (targetRightMargin - startRightMargin) * interpolatedTime);
            // Setting the params back makes the parent lay the view out again with the new margin.
            view.setLayoutParams(params);
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            // Tells the framework the animation changes the view's bounds.
            return true;
        }

    }

    /**
     * Animates a view's height.
     */
    public static class ResizeAnimation extends Animation {
        private View view;
        private int startHeight;
        private final int targetHeight;

        /**
         * Same argument order as the margin animation: target first, then start.
         */
        public ResizeAnimation(View view, int targetHeight, int startHeight) {
            this.view = view;
            this.targetHeight = targetHeight;
            this.startHeight = startHeight;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            // Start 200, target 50 and interpolatedTime 0.5 give 200 + (-150 × 0.5) = 125 pixels.
            // The params are changed in place, so the requestLayout below is needed for them to
            // take effect.
            view.getLayoutParams().height =
                    (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
            view.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }

    }

    /**
     * Implements all three callbacks as no-ops, so a subclass overrides only the ones it needs,
     * usually onAnimationEnd as rotate's callers do.
     */
    public static abstract class AnimationFinishListener implements Animation.AnimationListener {
        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
        }
    }
}
