package co.evrato.mercury.videoplayer.grid;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.evrato.mercury.MLog;
import co.evrato.mercury.R;

/**
 * An inline player for a grid cell. It plays the video URL held in its tag, looping and muted
 * until the mute toggle is tapped, on the platform MediaPlayer drawing into a TextureView. The
 * shutter view stays shown until the first video frame renders, and again once stopped.
 * Whoever drives the grid calls play(), pause() and stop().
 */
public class GridVideoPlayerView extends FrameLayout implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener {
    private static final String logTag = "GridVideoPlayerView";

    public interface VideoListener {
        void onToggleMute(String title, boolean muted);

        /**
         * @param timeWatched milliseconds played since play() was first called for the video
         * @param totalTime   the video's length in seconds, 0 when it never loaded
         */
        void onVideoStop(String title, long timeWatched, float totalTime);
    }

    private final VideoSurfaceView surfaceView;
    private final TextView muteToggle;
    private Surface surface;
    private MediaPlayer player;
    private String playerUrl;
    private boolean prepared;
    private boolean playWhenPrepared;
    private boolean muted = true;
    private long startedAt;
    private long timeWatched;
    private VideoListener videoListener;
    private View bottomGradientView;
    private View shutterView;
    private String videoTitle;

    public GridVideoPlayerView(Context context) {
        this(context, null);
    }

    public GridVideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_grid_video_player, this);
        surfaceView = findViewById(R.id.grid_video_surface);
        surfaceView.setSurfaceTextureListener(this);
        muteToggle = findViewById(R.id.grid_video_mute);
        muteToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                muted = !muted;
                applyMute();
                if (videoListener != null) {
                    videoListener.onToggleMute(videoTitle, muted);
                }
            }
        });
        applyMute();
    }

    public VideoSurfaceView getVideoSurfaceView() {
        return surfaceView;
    }

    public void setVideoListener(VideoListener videoListener) {
        this.videoListener = videoListener;
    }

    /** A view shown over the bottom of the video while it plays, or null for none. */
    public void setBottomGradientView(View bottomGradientView) {
        this.bottomGradientView = bottomGradientView;
    }

    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
    }

    public void setShutterView(View shutterView) {
        this.shutterView = shutterView;
    }

    /**
     * Plays the URL in the tag: resumes it when it is the one already loaded, else stops that
     * one and loads the new one. A null tag just stops.
     */
    public void play() {
        String url = getTag() instanceof String ? (String) getTag() : null;
        if (player != null && !playerUrl.equals(url)) {
            stop();
        }
        if (url == null) {
            return;
        }
        playWhenPrepared = true;
        if (player != null) {
            if (prepared && !player.isPlaying()) {
                start();
            }
            return;
        }
        playerUrl = url;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnInfoListener(this);
        player.setOnErrorListener(this);
        player.setLooping(true);
        applyMute();
        if (surface != null) {
            player.setSurface(surface);
        }
        try {
            player.setDataSource(getContext(), Uri.parse(url));
            player.prepareAsync();
        } catch (Exception exception) {
            MLog.d(logTag, "can't play " + url + ": " + exception);
            stop();
        }
    }

    public void pause() {
        playWhenPrepared = false;
        if (prepared && player.isPlaying()) {
            player.pause();
            timeWatched += SystemClock.elapsedRealtime() - startedAt;
        }
    }

    /** Releases the player, shows the shutter again and tells the listener how long it played. */
    public void stop() {
        if (player == null) {
            return;
        }
        pause();
        float totalTime = prepared ? player.getDuration() / 1000f : 0f;
        long watched = timeWatched;
        player.release();
        player = null;
        playerUrl = null;
        prepared = false;
        timeWatched = 0;
        showVideo(false);
        if (videoListener != null) {
            videoListener.onVideoStop(videoTitle, watched, totalTime);
        }
    }

    private void start() {
        player.start();
        startedAt = SystemClock.elapsedRealtime();
    }

    private void applyMute() {
        if (player != null) {
            player.setVolume(muted ? 0f : 1f, muted ? 0f : 1f);
        }
        muteToggle.setText(muted ? R.string.mercury_video_sound_off : R.string.mercury_video_sound_on);
        muteToggle.setBackgroundColor(ContextCompat.getColor(getContext(),
                muted ? R.color.mercury_video_muted : R.color.mercury_video_sound_on));
    }

    private void showVideo(boolean shown) {
        surfaceView.setAlpha(shown ? 1f : 0f);
        muteToggle.setVisibility(shown ? VISIBLE : GONE);
        if (shutterView != null) {
            shutterView.setVisibility(shown ? INVISIBLE : VISIBLE);
        }
        if (bottomGradientView != null) {
            bottomGradientView.setVisibility(shown ? VISIBLE : GONE);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        if (playWhenPrepared) {
            start();
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            showVideo(true);
        }
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        MLog.d(logTag, "error " + what + "/" + extra + " playing " + playerUrl);
        stop();
        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        if (player != null) {
            player.setSurface(surface);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        stop();
        surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    /** The video's surface; its height follows its width: height = width * aspect ratio. */
    public static class VideoSurfaceView extends TextureView {
        private float aspectRatio;

        public VideoSurfaceView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /** @param aspectRatio height / width */
        public void setAspectRatio(float aspectRatio) {
            if (this.aspectRatio != aspectRatio) {
                this.aspectRatio = aspectRatio;
                requestLayout();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            if (aspectRatio > 0) {
                int width = getMeasuredWidth();
                setMeasuredDimension(width, Math.round(width * aspectRatio));
            }
        }
    }
}
