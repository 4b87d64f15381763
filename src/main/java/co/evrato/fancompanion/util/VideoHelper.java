package co.evrato.fancompanion.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;

import co.evrato.mercury.tools.UrlTools;
import co.evrato.mercury.videoplayer.grid.GridVideoPlayerView;

public class VideoHelper {

    private static final GridVideoPlayer gridVideoPlayer = new GridVideoPlayer();

    /** The one player of the grid: at most one grid video plays at a time. */
    public static GridVideoPlayer getGridVideoPlayer() {
        return gridVideoPlayer;
    }

    /**
     * Opens the video in the system's video player. That player shows no ads and has no 360 mode,
     * so adsEnabled and is360 change nothing there.
     */
    public static void openExternalVideoPlayer(Activity activity, String url, boolean adsEnabled, boolean is360) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(UrlTools.fixUrl(url)), "video/*");
        activity.startActivity(intent);
    }

    public static class GridVideoPlayer {

        private GridVideoPlayerView current;

        /**
         * Plays the shown GridVideoPlayerView with a video (one of viewIds in the visible cells)
         * whose height is the most on screen, stopping the one that played before. None shown
         * stops it.
         */
        public void maybePlayVideo(Context context, GridLayoutManager layoutManager, int[] viewIds) {
            GridVideoPlayerView best = null;
            float bestShown = 0;
            Rect rect = new Rect();
            for (int i = layoutManager.findFirstVisibleItemPosition(); i >= 0 && i <= layoutManager.findLastVisibleItemPosition(); i++) {
                View cell = layoutManager.findViewByPosition(i);
                for (int id = 0; cell != null && id < viewIds.length; id++) {
                    View view = cell.findViewById(viewIds[id]);
                    if (view instanceof GridVideoPlayerView && view.getTag() instanceof String && view.isShown()
                            && view.getHeight() > 0 && view.getGlobalVisibleRect(rect)) {
                        float shown = rect.height() / (float) view.getHeight();
                        if (shown > bestShown) {
                            bestShown = shown;
                            best = (GridVideoPlayerView) view;
                        }
                    }
                }
            }
            if (best != current) {
                stop();
                current = best;
            }
            resume();
        }

        public void resume() {
            if (current != null) {
                current.play();
            }
        }

        public void pause() {
            if (current != null) {
                current.pause();
            }
        }

        public void stop() {
            if (current != null) {
                current.stop();
                current = null;
            }
        }
    }
}
