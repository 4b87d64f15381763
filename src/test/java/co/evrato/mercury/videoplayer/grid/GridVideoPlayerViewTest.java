/*
 * Plays a video in GridVideoPlayerView against Robolectric's fake media player and checks the mute
 * button, the listener reports, and the shutter view after stop. The view takes its URL from its
 * tag, and the fake player is given a 10000 ms duration for that URL. A create listener keeps the
 * shadow of each player that is made, so the test can inspect its volume and state.
 */
package co.evrato.mercury.videoplayer.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import co.evrato.mercury.R;

@RunWith(RobolectricTestRunner.class)
public class GridVideoPlayerViewTest {
    private static final String URL = "http://127.0.0.1/video.mp4";

    @Test
    public void playsTheTaggedUrlMutedAndReportsMuteAndTimeWatched() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(URL)), new ShadowMediaPlayer.MediaInfo(10000, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        final List<String> reports = new ArrayList<>();
        GridVideoPlayerView playerView = new GridVideoPlayerView(context);
        playerView.setVideoTitle("clip");
        playerView.setVideoListener(new GridVideoPlayerView.VideoListener() {
            @Override
            public void onToggleMute(String title, boolean muted) {
                reports.add(title + " muted=" + muted);
            }

            @Override
            public void onVideoStop(String title, long timeWatched, float totalTime) {
                reports.add(title + " watched=" + timeWatched + " of " + totalTime);
            }
        });
        ImageView shutter = new ImageView(context);
        playerView.setShutterView(shutter);
        playerView.setTag(URL);

        playerView.play();
        // Idling the main looper lets work posted during play run before the player is checked.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowMediaPlayer player = players.get(0);
        assertTrue(player.isReallyPlaying());
        // A left volume of 0 shows that playback starts muted.
        assertEquals(0f, player.getLeftVolume(), 0f);

        playerView.findViewById(R.id.grid_video_mute).performClick();
        // One tap on the mute button unmutes, raising the volume to 1 and reporting muted=false.
        assertEquals(1f, player.getLeftVolume(), 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        playerView.stop();

        // Advancing the clock 3 seconds before stop gives 3000 ms watched, reported with the total
        // 10.0 that comes from the 10000 ms duration.
        assertEquals("[clip muted=false, clip watched=3000 of 10.0]", reports.toString());
        assertEquals(View.VISIBLE, shutter.getVisibility());
    }
}
