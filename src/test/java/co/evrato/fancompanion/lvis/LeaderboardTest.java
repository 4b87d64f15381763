package co.evrato.fancompanion.lvis;

import static org.junit.Assert.assertEquals;

import co.evrato.mercury.tools.PrefsTools;

import com.facebook.AccessToken;
import com.facebook.Profile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import local.LViSServer;
import local.LeaderboardServer;
import uk.co.evrato.enmasse.core.Enmasse;
import uk.co.evrato.lvis.LViSObserver;
import uk.co.evrato.lvis.core.LViS;
import uk.co.evrato.lvis.model.Event;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {

    private final LeaderboardServer server = new LeaderboardServer();
    private final BlockingQueue<Object> answers = new ArrayBlockingQueue<>(4);

    @Before
    public void connect() throws Exception {
        String endpoint = server.start();
        LViSServer.setAsset("leaderboard", "read_endpoint", endpoint);
        LViSServer.setAsset("leaderboard", "write_endpoint", endpoint);
        LViS.getInstance().open(new LViSObserver() {
            @Override
            public void onInit(boolean reinit) {
            }

            @Override
            public void onScheduleReinit(long backoffMillis) {
            }

            @Override
            public void onEventPublished(Event event) {
            }

            @Override
            public void onSettingsChanged() {
            }
        });
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stop() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
        LViS.getInstance().close();
        server.stop();
    }

    @Test
    public void pointsAddUpLocallyAndASignedInUserPostsTheTotalAndReadsTheRank() throws Exception {
        Leaderboard.init();
        assertEquals(server.getEndpoint(), Leaderboard.readEndpoint);
        assertEquals(server.getEndpoint(), Leaderboard.writeEndpoint);
        String scoreKey = Leaderboard.KEY_LEADERBOARD_SCORE + "/" + LViS.getInstance().getProjectUuid();

        // signed out: kept locally only
        Leaderboard.increaseUserPointsBy(10, (o, arg) -> answers.add("posted"), true);
        assertEquals("10", PrefsTools.readString(scoreKey));

        AccessToken.setCurrentAccessToken(new AccessToken("token", "1234567890", "7", null, null, null, null, null, null));
        Profile.setCurrentProfile(new Profile("7", "Ann", null, "Example", "Ann Example", null));
        Leaderboard.increaseUserPointsBy(5, (o, arg) -> answers.add("posted"), true);
        assertEquals("15", PrefsTools.readString(scoreKey));
        assertEquals("posted", answers.poll(10, TimeUnit.SECONDS));

        Leaderboard.getUserRank(Enmasse.getInstance().getSessionId(), (o, arg) -> answers.add(arg));
        JSONObject rank = (JSONObject) answers.poll(10, TimeUnit.SECONDS);
        assertEquals(1, rank.getInt("rank"));
        assertEquals(15, rank.getInt("value"));
        assertEquals("Ann Example", rank.getString("name"));
    }
}
