/*
 * Drives the bridge's addPoints and setNavigationEnabled calls against element 1004, opened from
 * the latest tab's grid, with AppRun's local servers running for each test. Each bridge call names
 * its screen by the React root view tag of the open detail fragment, which rootTag reads. Results
 * are checked through the fragment's launch payload, the points helpers, stored preferences, the
 * leaderboard server and the view pager. Each call that posts work is followed by AppRun.idle so
 * the main thread and the servers catch up before the assertions run.
 */
package co.evrato.fancompanion.react.core;

import static co.evrato.fancompanion.ui.navigation.latest.LatestGridTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import co.evrato.fancompanion.AppRun;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.lvis.Leaderboard;
import co.evrato.fancompanion.react.ui.BaseReactFragment;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.fancompanion.util.PointsHelper;
import co.evrato.mercury.tools.PrefsTools;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.react.ReactRootView;
import com.google.gson.JsonParser;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.evrato.enmasse.core.Enmasse;
import uk.co.evrato.lvis.core.LViS;

/** The bridge's calls from an element screen's component (the poll 1004 opened from the grid), as the component makes them. */
@RunWith(RobolectricTestRunner.class)
public class ReactBridgeModuleTest {

    private HomeActivity home;

    @Before
    public void openPoll() throws Exception {
        AppRun.startServers();
        home = AppRun.launch(null);
        open(home, 1004);
    }

    @After
    public void stop() {
        // Clears the Facebook sign-in a test may have set, so the next test starts signed out.
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
        AppRun.stopServers();
    }

    private BaseReactFragment poll() {
        return home.getLatestFragment().getDetailFragment();
    }

    private boolean hasPoints() {
        // The payload sits in the root view's app properties; the points test closes and reopens
        // the detail to see it change.
        String payload = ((ReactRootView) poll().getView()).getAppProperties().getString("payload");
        return JsonParser.parseString(payload).getAsJsonObject().get("has_points").getAsBoolean();
    }

    private int rootTag() {
        return ((ReactRootView) poll().getView()).getRootViewTag();
    }

    /** The signed-in user's record on the leaderboard server, once it holds value. */
    private static JSONObject record(int value) throws Exception {
        // Makes up to 50 attempts, each waiting up to 200 ms for an answer and then idling 100 ms,
        // so a record that never arrives fails after roughly 15 s.
        for (int i = 0; i < 50; i++) {
            // A fresh queue per attempt means a late answer to an earlier request lands in a
            // discarded queue and cannot be taken for this one.
            BlockingQueue<JSONObject> answer = new ArrayBlockingQueue<>(1);
            Leaderboard.getUserRank(Enmasse.getInstance().getSessionId(), (o, record) -> answer.add((JSONObject) record));
            JSONObject record = answer.poll(200, TimeUnit.MILLISECONDS);
            // A null record means no answer within 200 ms; a record holding another value means
            // the server has not yet counted every submission.
            if (record != null && record.getInt("value") == value) {
                return record;
            }
            AppRun.idle(100);
        }
        throw new AssertionError("The leaderboard has no record of " + value);
    }

    @Test
    public void addPointsCountsForTheEventAndElementAndReachesTheLeaderboard() throws Exception {
        AccessToken.setCurrentAccessToken(new AccessToken("token", "1234567890", "7", null, null, null, null, null, null));
        Profile.setCurrentProfile(new Profile("7", "Ann", null, "Example", "Ann Example", null));
        assertFalse(hasPoints());

        // Waiting for the record of 10 before adding 5 means the later record of 15 can only come
        // from both submissions.
        RMApplication.reactBridge.addPoints(rootTag(), 10);
        AppRun.idle(200);
        record(10);
        RMApplication.reactBridge.addPoints(rootTag(), 5);
        AppRun.idle(200);
        JSONObject record = record(15);

        // 15 is 10 plus 5; interactions count calls, one per addPoints, so 2.
        assertEquals(15, PointsHelper.getPoints(poll().getEvent()));
        assertEquals(2, PointsHelper.getInteractions(poll().getEvent()));
        // The score is also kept as text in preferences, under the leaderboard key suffixed with
        // the project uuid.
        assertEquals("15", PrefsTools.readString(Leaderboard.KEY_LEADERBOARD_SCORE + "/" + LViS.getInstance().getProjectUuid()));
        // The only signed-in user ranks first and is named from the Facebook profile set above.
        assertEquals(1, record.getInt("rank"));
        assertEquals("Ann Example", record.getString("name"));

        // Closing and reopening 1004 builds a new payload, which now reports points for this
        // element.
        home.getLatestFragment().closeDetailFragment();
        AppRun.idle(300);
        open(home, 1004);
        assertTrue(hasPoints());
    }

    /** A tap on the live tab, through the activity as the screen delivers it. */
    private void tapLiveTab() throws Exception {
        // The activity's layout root is the first child of the content frame, and the tab bar is
        // its last child.
        ViewGroup root = (ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        // Tab 1 is the live tab; its custom view's parent is the tab's own view, whose bounds
        // receive the touch.
        View tab = (View) ((TabLayout) root.getChildAt(root.getChildCount() - 1)).getTabAt(1).getCustomView().getParent();
        int[] at = new int[2];
        tab.getLocationInWindow(at);
        // Aims at the tab's centre in window coordinates; for example, a 100 by 56 tab at (200,
        // 1800) gives (250, 1828).
        float x = at[0] + tab.getWidth() / 2f, y = at[1] + tab.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Dispatching through the activity, not straight to the tab, sends the gesture through the
        // activity's dispatchTouchEvent.
        home.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppRun.idle(500);
    }

    @Test
    public void setNavigationEnabledHoldsTheUserOnTheScreenUntilReleased() throws Exception {
        ViewPager pager = (ViewPager) home.findViewById(R.id.view_pager);
        // With navigation disabled for this screen, the tap must leave the pager on the latest tab
        // at index 0.
        RMApplication.reactBridge.setNavigationEnabled(rootTag(), false);
        AppRun.idle(100);
        tapLiveTab();
        assertEquals(0, pager.getCurrentItem());

        // Re-enabling with the same root tag lets the same tap reach the live tab at index 1.
        RMApplication.reactBridge.setNavigationEnabled(rootTag(), true);
        AppRun.idle(100);
        tapLiveTab();
        assertEquals(1, pager.getCurrentItem());
    }
}
