/*
 * Tests User's sign-in state with Twitter SDK sessions. Signed out, the profile callback gets null
 * at once and a Twitter login from a bare activity fails with a toast. With an active session set
 * directly, the user counts as authorised, the profile gives id, name and image URL, and logOut
 * notifies observers and clears the cached Twitter user. After each test the user is logged out
 * and the Twitter session cleared, so no session carries over.
 */
package co.evrato.mercury.social;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserTest {
    /**
     * Taken from User.getCurrentUser(); signOut resets its state after each test.
     */
    private final User user = User.getCurrentUser();
    private final List<Object> answers = new ArrayList<>();

    @After
    public void signOut() {
        user.addObserver((o, arg) -> { });
        user.logOut();
        // The Twitter SDK keeps its own active session, which is cleared separately from logOut.
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
    }

    @Test
    public void isNotAuthorisedAndTwitterSignInFailsWithAToast() {
        assertFalse(user.isAuthorised());
        user.getProfile((o, arg) -> answers.add(arg));
        // The callback runs during the call, so the null answer is there without idling the
        // looper.
        assertEquals(1, answers.size());
        assertNull(answers.get(0));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        user.twitterLogin(activity);
        // The failed sign-in shows this toast and leaves the user signed out.
        assertEquals(activity.getString(R.string.failed_to_sign_in_with_twitter), ShadowToast.getTextOfLatestToast());
        assertFalse(user.isAuthorised());
    }

    @Test
    public void twitterSessionGivesTheProfileUntilLogOut() {
        // The session is built directly from a token and a user model, without any sign-in flow.
        TwitterCore.getInstance().getSessionManager().setActiveSession(new TwitterSession(
                new TwitterAuthToken("token", "secret"),
                new com.twitter.sdk.android.core.models.User(42, "Ann Example", "ann",
                        "https://cdn.example/ann_normal.jpg")));
        assertTrue(user.isTwitterAuthorised());
        assertTrue(user.isAuthorised());

        user.getProfile((o, arg) -> answers.add(arg));
        ShadowLooper.idleMainLooper();
        // The id comes back as a string, and "_normal" is removed from the image name:
        // ann_normal.jpg becomes ann.jpg.
        assertArrayEquals(new String[]{"42", "Ann Example", "https://cdn.example/ann.jpg"}, (String[]) answers.get(0));
        assertEquals(42, user.getCachedTwitterUser().id);

        user.addObserver((o, arg) -> answers.add("logged out"));
        user.logOut();
        // Index 1 holds the string only if logOut notified the observer added just before.
        assertEquals("logged out", answers.get(1));
        assertFalse(user.isAuthorised());
        // logOut also clears the cached Twitter user.
        assertNull(user.getCachedTwitterUser());
    }
}
