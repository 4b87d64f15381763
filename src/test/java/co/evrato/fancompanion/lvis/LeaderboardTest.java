/*
 * Runs Leaderboard against a local LeaderboardServer whose endpoint is set as both the read and
 * the write endpoint of the LViS project. Before each test the server starts, LViS opens with an
 * observer that ignores every callback, and the main looper runs what open posted. After each test
 * LViS closes and then the server stops. Callback results are collected in answers so that a test
 * can wait for them.
 */
package co.evrato.fancompanion.lvis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import co.evrato.mercury.tools.PrefsTools;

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
import uk.co.evrato.lvis.LViSObserver;
import uk.co.evrato.lvis.core.LViS;
import uk.co.evrato.lvis.model.Event;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {

    private final LeaderboardServer server = new LeaderboardServer();
    /**
     * Holds at most 4 answers; add throws IllegalStateException once the queue is full.
     */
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
        // Runs the tasks that open posted on the main looper, so LViS is initialised before the
        // test body starts.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stop() {
        LViS.getInstance().close();
        server.stop();
    }

    /** A signed-in user's total is posted and ranked through the React bridge's addPoints (ReactBridgeModuleTest). */
    @Test
    public void aSignedOutUsersPointsAreKeptLocallyOnly() throws Exception {
        Leaderboard.init();
        // The callback records "posted" only if Leaderboard calls it back; for a signed-out user
        // nothing should arrive.
        Leaderboard.increaseUserPointsBy(10, (o, arg) -> answers.add("posted"), true);
        // The score is stored as the string "10" under KEY_LEADERBOARD_SCORE, "/" and the
        // project's uuid.
        assertEquals("10", PrefsTools.readString(Leaderboard.KEY_LEADERBOARD_SCORE + "/" + LViS.getInstance().getProjectUuid()));
        // poll waits up to one second; null means the callback never ran within that time.
        assertNull(answers.poll(1, TimeUnit.SECONDS));
    }
}
