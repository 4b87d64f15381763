/*
 * Drives custom views with synthetic touch events and measure passes. It drags a VerticalViewPager
 * upward, measures an AspectRatioImageView at a fixed width, and taps a LinkedTextView inside and
 * outside its link. The helpers threePagePager, dragUp and tap build the views and the event
 * sequences. The pager and the text view are attached to an activity window and laid out by hand,
 * so touches land on real coordinates.
 */
package co.evrato.mercury.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MercuryViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void verticalPagerPagesOnAnUpwardDragOnlyWhilePagingIsEnabled() {
        VerticalViewPager pager = threePagePager();
        pager.setIsVertical(true);
        // With paging disabled, the same drag that later turns the page must leave the pager at
        // page 0.
        pager.setPagingEnabled(false);
        dragUp(pager);
        assertEquals(0, pager.getCurrentItem());

        pager.setPagingEnabled(true);
        dragUp(pager);

        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void aspectRatioImageViewHeightFollowsItsWidth() {
        // The measured height is the exact width times the ratio, 400 × 9 / 16 = 225, which fits
        // under the 1000 pixel upper bound.
        AspectRatioImageView image = new SimpleAspectRatioImageView(context);
        image.setAspectRatio(9f / 16);
        image.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(400, image.getMeasuredWidth());
        assertEquals(225, image.getMeasuredHeight());
    }

    @Test
    public void linkedTextViewOpensItsLinkAndLeavesOtherTapsToItsParent() {
        final List<String> clicks = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout cell = new FrameLayout(activity);
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks.add("cell");
            }
        });
        LinkedTextView text = new LinkedTextView(activity);
        SpannableString linked = new SpannableString("link and plain text");
        linked.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                clicks.add("link");
            }
        }, 0, 4, 0);
        text.setText(linked);
        text.setMovementMethod(LinkMovementMethod.getInstance());
        cell.addView(text, 600, 100);
        activity.setContentView(cell);
        cell.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        cell.layout(0, 0, 600, 100);

        // Character 1 lies inside the span over 0 to 4, so this tap goes to the link. Character 14
        // is the space before "text", outside the span, so that tap falls through to the cell's
        // click listener.
        tap(cell, text.getLayout().getPrimaryHorizontal(1));
        tap(cell, text.getLayout().getPrimaryHorizontal(14));
        // Idling runs any click posted to the main looper during the taps before the clicks are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[link, cell]", clicks.toString());
    }

    private void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events share one time stamp and sit at y 5, within the first line of text.
            MotionEvent event = MotionEvent.obtain(now, now, action, x, 5, 0);
            view.dispatchTouchEvent(event);
            // Events from obtain come from a shared pool and are handed back once they are
            // dispatched.
            event.recycle();
        }
    }

    private VerticalViewPager threePagePager() {
        // ViewPager fills its pages only once it is in a window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VerticalViewPager pager = new VerticalViewPager(activity);
        activity.setContentView(pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Measuring and laying out at 300 by 600 gives the pager a real size, so the 500 pixel
        // drag in dragUp covers most of its 600 pixel height.
        pager.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 300, 600);
        return pager;
    }

    /** A drag up by most of the pager's height, with no sideways move. */
    private void dragUp(View pager) {
        long down = SystemClock.uptimeMillis();
        // The drag runs from y 550 to 50 in steps 200 ms apart and ends with an UP at the spot of
        // the last move.
        int[] ys = {550, 450, 300, 150, 50, 50};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // x stays at 150 for every event, so no sideways movement competes with the vertical
            // drag.
            MotionEvent event = MotionEvent.obtain(down, down + i * 200, action, 150, ys[i], 0);
            pager.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
