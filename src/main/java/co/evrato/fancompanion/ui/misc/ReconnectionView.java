package co.evrato.fancompanion.ui.misc;

import android.content.Context;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import co.evrato.fancompanion.R;

/**
 * Banner shown while LViS waits to reconnect. It starts hidden; show() counts down the seconds
 * until the next try and close() hides it. LViS reports from its own thread, so both calls are
 * posted to the view's thread.
 */
public class ReconnectionView extends TextView {

    private CountDownTimer timer;

    public ReconnectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
        setGravity(Gravity.CENTER);
        setBackgroundColor(ContextCompat.getColor(context, R.color.reconnection_background));
        setTextColor(ContextCompat.getColor(context, R.color.reconnection_text));
        int padding = getResources().getDimensionPixelSize(R.dimen.reconnection_padding);
        setPadding(padding, padding, padding, padding);
    }

    public void show(final long backoffMillis) {
        post(new Runnable() {
            @Override
            public void run() {
                stopTimer();
                setVisibility(VISIBLE);
                timer = new CountDownTimer(backoffMillis, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Rounded up, so the banner shows 1 during the last second, not 0.
                        long seconds = (millisUntilFinished + 999) / 1000;
                        setText(getResources().getString(R.string.reconnection_countdown, seconds));
                    }

                    @Override
                    public void onFinish() {
                        setText(R.string.reconnection_connecting);
                    }
                }.start();
            }
        });
    }

    public void close() {
        post(new Runnable() {
            @Override
            public void run() {
                stopTimer();
                setVisibility(GONE);
            }
        });
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
