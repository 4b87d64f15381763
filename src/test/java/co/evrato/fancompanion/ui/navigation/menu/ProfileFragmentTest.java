/*
 * Checks the profile screen opened from the More page, first signed out and then signed in. It
 * covers the sign-in choices, each behind a confirm dialog, then the name, avatar, score and rank
 * shown for a Twitter session, and the reset on sign out. After each test the active Twitter
 * session is cleared before the servers stop, so a session set in one test cannot carry into the
 * next.
 */
package co.evrato.fancompanion.ui.navigation.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.evrato.fancompanion.AppRun;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.mercury.tools.HttpTools;
import co.evrato.mercury.tools.PrefsTools;

import com.facebook.FacebookActivity;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.evrato.lvis.core.LViS;

/** Job 12: the profile signed out, signing in, signed in with score and rank, and signing out. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    private HomeActivity home;

    @Before
    public void start() throws Exception {
        AppRun.startServers();
    }

    @After
    public void stop() {
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
        AppRun.stopServers();
    }

    private View openProfile() throws Exception {
        // Opens the Profile item and returns the view of the fragment in its frame.
        return Menus.shown(Menus.open(home, "Profile")).getView();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the sign-in choice and confirms in the dialog it opens, whose title must be the given one. */
    private void signIn(View profile, int choice, int title) {
        // The dialog is read right after the tap with no idle between, so the choice must open it
        // at once.
        profile.findViewById(choice).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(title), text(confirm.getWindow().getDecorView(), R.id.title));
        confirm.findViewById(R.id.confirm).performClick();
    }

    @Test
    public void signedOutOffersFacebookWhichStartsItsLoginAndTwitterWhichFails() throws Exception {
        home = AppRun.launch(null);
        View profile = openProfile();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.sign_in_layout).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.sign_out_layout).getVisibility());
        assertEquals(home.getString(R.string.rank_empty_text), text(profile, R.id.your_rank_text));

        signIn(profile, R.id.facebook_sign_in, R.string.confirm_facebook_login);
        // Facebook sign-in starts FacebookActivity for a result, which the shadow records without
        // running; Twitter sign-in then fails with a toast and the sign-in layout stays.
        assertEquals(FacebookActivity.class.getName(),
                shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());

        signIn(profile, R.id.twitter_sign_in, R.string.confirm_twitter_login);
        assertEquals(home.getString(R.string.failed_to_sign_in_with_twitter), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.sign_in_layout).getVisibility());
    }

    @Test
    public void signedInShowsNameAvatarScoreAndRankUntilSignOut() throws Exception {
        // A Twitter session set before launch makes the profile open signed in, with the name from
        // this user and an avatar URI pointing at a packaged drawable.
        TwitterCore.getInstance().getSessionManager().setActiveSession(new TwitterSession(new TwitterAuthToken("token", "secret"),
                new com.twitter.sdk.android.core.models.User(42, "Ann Example", "ann",
                        "android.resource://co.evrato.fancompanion/drawable/avatar_placeholder_normal")));
        home = AppRun.launch(null);
        String uuid = LViS.getInstance().getProjectUuid();
        // The score is stored under a key holding the project uuid; another user's record of 5000
        // beats 1234 on the leaderboard, so the rank reads 2.
        PrefsTools.writeString("key_leaderboard_score/" + uuid, "1234");
        HttpTools.httpPostFile(AppRun.leaderboard.getEndpoint() + "/api/projects/" + uuid + "/leaderboards/overall/records",
                "{\"user_id\": \"someone-else\", \"value\": 5000}");

        View profile = openProfile();
        AppRun.idle(2000);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.sign_out_layout).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.sign_in_layout).getVisibility());
        assertEquals("Ann Example", text(profile, R.id.user_name));
        // The stored 1234 is shown with a grouping separator as 1,234.
        assertEquals("1,234", text(profile, R.id.your_score_text));
        assertEquals("2", text(profile, R.id.your_rank_text));
        ImageView avatar = (ImageView) profile.findViewById(R.id.user_icon);
        // While signed in the avatar must not be the big placeholder; after sign-out it must be
        // exactly that placeholder.
        assertNotEquals(R.drawable.avatar_placeholder_big, shadowOf(avatar.getDrawable()).getCreatedFromResId());

        profile.findViewById(R.id.sign_out_btn).performClick();
        AppRun.idle(500);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.sign_in_layout).getVisibility());
        // Sign-out hides the name, shows the sign-in layout again and resets the rank to the empty
        // text.
        assertEquals(View.GONE, profile.findViewById(R.id.user_name).getVisibility());
        assertEquals(home.getString(R.string.rank_empty_text), text(profile, R.id.your_rank_text));
        assertEquals(R.drawable.avatar_placeholder_big, shadowOf(avatar.getDrawable()).getCreatedFromResId());
    }
}
