/*
 * Checks the launch payload that LeaderboardFragment gives its React component: who is signed in,
 * the leaderboard address and app settings, and how app-specific options merge into it. setUp
 * writes a one-project file whose leaderboard asset and settings LViS loads. Once LViS reports
 * init, setUp installs the settings and initializes Leaderboard, so every fragment made afterwards
 * sees them. Each payload comes from a fresh fragment added to a ReactFragmentActivity, and
 * signOut logs the current user out and clears the Twitter session after each test.
 */
package co.evrato.fancompanion.react.ui;

import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.fancompanion.lvis.Leaderboard;
import co.evrato.fancompanion.react.core.ReactFragmentActivity;
import co.evrato.mercury.social.User;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.react.ReactRootView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import uk.co.evrato.enmasse.core.Enmasse;
import uk.co.evrato.lvis.LViSObserver;
import uk.co.evrato.lvis.core.LViS;
import uk.co.evrato.lvis.model.Event;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardFragmentTest {

    /**
     * The base_url expected in the payload: the read_endpoint written in setUp, followed by the
     * overall leaderboard path of project p-1, the uuid in the same file.
     */
    private static final String BASE_URL = "http://127.0.0.1:8123/api/projects/p-1/leaderboards/overall/";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Taken once when the test object is built; signOut logs this same user out.
     */
    private final User user = User.getCurrentUser();
    private ReactFragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        File file = folder.newFile("project.json");
        try (Writer writer = new FileWriter(file)) {
            // Lenient JSON with unquoted keys and single quotes; read_endpoint supplies the
            // leaderboard host, and latest_tab_label is checked later under app_setup.
            writer.write("{uuid: 'p-1', assets: {leaderboard: [{name: 'read_endpoint', data: 'http://127.0.0.1:8123'}]},"
                    + " settings: {latest_tab_label: 'Latest'}, events: []}");
        }
        LViS.getInstance().setProjectFile(file.getPath());
        LViS.getInstance().open(new LViSObserver() {
            public void onInit(boolean reinit) {
                // Settings and the leaderboard are set up only here, after LViS has read the file.
                AppSettings.setSettings(LViS.getInstance().getSettings());
                Leaderboard.init();
            }
            public void onScheduleReinit(long backoffMillis) { }
            public void onEventPublished(Event event) { }
            public void onSettingsChanged() { }
        });
        // Idling lets the open and its onInit run before the activity is built.
        shadowOf(getMainLooper()).idle();
        activity = Robolectric.buildActivity(ReactFragmentActivity.class).setup().get();
    }

    @After
    public void signOut() {
        user.addObserver((o, arg) -> { });
        user.logOut();
        // Clears any Twitter session a test set, so the next test starts anonymous.
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
    }

    /** The payload of a LeaderboardFragment made as ProfileFragment makes it, with the options given (or none). */
    private JsonObject payload(JsonObject appSpecificOptions) {
        LeaderboardFragment fragment = new LeaderboardFragment();
        // Options are set before the add, because the payload is read from the view right after
        // commitNow creates it.
        if (appSpecificOptions != null) {
            fragment.setAppSpecificOptions(appSpecificOptions);
        }
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        String payload = ((ReactRootView) fragment.getView()).getAppProperties().getString("payload");
        return JsonParser.parseString(payload).getAsJsonObject();
    }

    @Test
    public void payloadCarriesTheSignedInLoginSystemAndTheLeaderboardEndpoint() {
        JsonObject anonymous = payload(null);
        // With no one signed in, the three identity fields are empty strings, and private_user_id
        // is the Enmasse session id.
        assertEquals("", anonymous.get("login_system").getAsString());
        assertEquals("", anonymous.get("public_user_id").getAsString());
        assertEquals("", anonymous.get("access_token").getAsString());
        assertEquals(Enmasse.getInstance().getSessionId(), anonymous.get("private_user_id").getAsString());
        assertEquals(BASE_URL, anonymous.get("base_url").getAsString());
        assertEquals("Latest", anonymous.getAsJsonObject("app_setup").get("latest_tab_label").getAsString());
        // On the default test device is_tablet is false; the next test overrides it through
        // options.
        assertFalse(anonymous.get("is_tablet").getAsBoolean());

        TwitterCore.getInstance().getSessionManager().setActiveSession(new TwitterSession(
                new TwitterAuthToken("token", "secret"),
                new com.twitter.sdk.android.core.models.User(42, "Ann Example", "ann", "https://cdn.example/ann_normal.jpg")));
        // Fetching the profile and idling lets the current user pick up the Twitter session before
        // the next payload is built.
        user.getProfile((o, arg) -> { });
        shadowOf(getMainLooper()).idle();
        JsonObject twitter = payload(null);
        // Twitter gives tw, with the Twitter user id 42 as text.
        assertEquals("tw", twitter.get("login_system").getAsString());
        assertEquals("42", twitter.get("public_user_id").getAsString());

        // Facebook comes first when both are signed in.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "1234567890", "7", null, null, null, null, null, null));
        Profile.setCurrentProfile(new Profile("7", "Ann", null, "Example", "Ann Example", null));
        // The Twitter session from above is still active here.
        JsonObject facebook = payload(null);
        assertEquals("fb", facebook.get("login_system").getAsString());
        assertEquals("fb-token", facebook.get("access_token").getAsString());
        // The Facebook token and the Facebook user id, the third AccessToken argument, take the
        // place of the Twitter values.
        assertEquals("7", facebook.get("public_user_id").getAsString());
    }

    @Test
    public void appSpecificOptionsReplaceKeysOfTheSameName() {
        // Two keys clash with values the fragment sets itself, and project_id is checked as given.
        JsonObject options = new JsonObject();
        options.addProperty("is_tablet", true);
        options.addProperty("base_url", "http://127.0.0.1:9000/");
        options.addProperty("project_id", "p-1");

        JsonObject payload = payload(options);
        assertTrue(payload.get("is_tablet").getAsBoolean());
        assertEquals("http://127.0.0.1:9000/", payload.get("base_url").getAsString());
        assertEquals("p-1", payload.get("project_id").getAsString());
        // Keys not named in the options keep the fragment's own values.
        assertEquals("", payload.get("login_system").getAsString());
    }
}
