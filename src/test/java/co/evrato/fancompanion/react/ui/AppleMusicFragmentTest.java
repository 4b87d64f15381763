/*
 * Checks that the Apple Music fragment creates its React root view with no module until start is
 * called. It also checks that opening a path adds a child fragment on the fragment's own child
 * back stack, running the same module with the path in its payload.
 */
package co.evrato.fancompanion.react.ui;

import android.support.v4.app.Fragment;

import co.evrato.fancompanion.react.core.ReactFragmentActivity;

import com.facebook.react.ReactRootView;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppleMusicFragmentTest {

    @Test
    public void musicTabStartsOnStartAndOpensDeeperPathsOnItsChildBackStack() {
        ReactFragmentActivity activity = Robolectric.buildActivity(ReactFragmentActivity.class).setup().get();
        AppleMusicFragment music = AppleMusicFragment.newInstance(false);
        // commitNow creates the view at once, so it can be read on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, music).commitNow();

        ReactRootView rootView = (ReactRootView) music.getView();
        // Until start, no JS module is attached to the root view.
        assertNull(rootView.getJSModuleName());

        music.start();
        assertEquals("AppleMusic", rootView.getJSModuleName());

        music.openChildFragment("/music/album/7");
        // Idling the main looper lets the child fragment transaction run before it is inspected.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, music.getChildFragmentManager().getBackStackEntryCount());
        Fragment child = music.getChildFragmentManager().getFragments().get(0);
        ReactRootView childRootView = (ReactRootView) child.getView();
        assertEquals("AppleMusic", childRootView.getJSModuleName());
        // The path reaches the child as the uri field of its JSON payload.
        assertEquals("/music/album/7", JsonParser.parseString(childRootView.getAppProperties().getString("payload"))
                .getAsJsonObject().get("uri").getAsString());
    }
}
