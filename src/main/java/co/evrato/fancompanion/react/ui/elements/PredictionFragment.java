/*
 * Drives a prediction component from a Prediction element. getSpecificLaunchOptions stores it in
 * mPrediction and adds fixed_duration, so it must run before onJsRendered. onJsRendered registers
 * for quiz callbacks, times only an unstopped fixed-duration prediction, and replays vote,
 * results, stopped and revealed. Each callback becomes a send event; any state change stops the
 * countdown, and Revealed also sends the correct option. onDestroyView stops the timer and
 * unregisters.
 */
package co.evrato.fancompanion.react.ui.elements;

import android.os.CountDownTimer;

import co.evrato.fancompanion.react.ui.BaseReactFragment;
import co.evrato.mercury.MLog;

import com.google.gson.JsonObject;

import java.util.Arrays;

import uk.co.evrato.lvis.core.LViS;
import uk.co.evrato.lvis.model.elements.Prediction;
import uk.co.evrato.lvis.model.elements.base.Quiz;

public class PredictionFragment extends BaseReactFragment implements Quiz.Callback
{
    private final static String tag = PredictionFragment.class.getSimpleName();

    /**
     * Set in getSpecificLaunchOptions; onJsRendered and the callbacks read it with no null check.
     */
    protected Prediction mPrediction;

    private CountDownTimer countDownTimer;
    private int displayedSeconds = 0;

    @Override
    protected JsonObject getSpecificLaunchOptions()
    {
        mPrediction = (Prediction) getElement();

        final JsonObject data = new JsonObject();
        data.add("question", mPrediction.getQuestion());
        data.add("options",  mPrediction.getOptions());
        data.add("fields",   mPrediction.getCustomFields());
        data.addProperty("fixed_duration",   mPrediction.hasFixedDuration());

        return data;
    }

    @Override
    public void onJsRendered()
    {
        super.onJsRendered();

        MLog.e(tag, "onJsRendered");

        mPrediction.registerCallback(this);

        // Without a fixed duration no timer runs, so no duration events are ever sent.
        if (mPrediction.hasFixedDuration() && !mPrediction.isStopped()) {
            startCountdownTimer();
        }

        initVoteState();
    }

    /**
     * Replays state in the order voted, results, stopped, revealed. A prediction that is both
     * stopped and revealed gets both events, stopped first.
     */
    private void initVoteState()
    {
        MLog.d(tag, "initVoteState");

        if (mPrediction.hasUserVoted()) {
            onVote();
        }

        if (mPrediction.hasResults()) {
            onResults();
        }

        if (mPrediction.isStopped()) {
            onStateChanged(Quiz.State.Stopped);
        }

        if (mPrediction.isRevealed()) {
            onStateChanged(Quiz.State.Revealed);
        }
    }

    // =========================================================================
    // Quiz Callbacks
    // =========================================================================

    @Override
    public void onVote()
    {
        send(tag, "voted", Arrays.toString(mPrediction.getUserVote()));
    }

    @Override
    public void onResults()
    {
        send(tag, "results", mPrediction.getResults().toString());
    }

    @Override
    public void onStateChanged (Quiz.State state)
    {
        // Any state ends the countdown and, through onFinish, sends a final 0 duration.
        stopCountdownTimer();

        if (state ==  Quiz.State.Stopped) {
            send(tag, "stopped", null);
        }

        if (state == Quiz.State.Revealed) {
            send(tag, "revealed", String.valueOf(mPrediction.getCorrectOption()));
        }
    }

    // =========================================================================
    // Time
    // =========================================================================

    private void startCountdownTimer()
    {
        MLog.d(tag, "startCountdownTimer");

        // We want to get the _absolute_ duration left based on the current
        // system time so we need to have a notion of the difference between
        // our system time and the server time.
        long systemDelta = LViS.getInstance().getServerTime() - System.currentTimeMillis();
        // Example with a negative offset: published 2000 plus duration 60 ends at 2,060,000 ms.
        // With the server 2,000 ms behind (delta -2,000) and the device at 2,030,500, the result
        // is 2,060,000 + 2,000 - 2,030,500 = 31,500 ms, truncated to 31 s.
        long durationInSeconds = Math.round(((mPrediction.getPublishedAt() + mPrediction.getDuration()) * 1000L - systemDelta - System.currentTimeMillis()) / 1000L);

        // A length at or below zero makes Android's timer finish at once with a 0 event.
        countDownTimer = new CountDownTimer(durationInSeconds * 1000L, 1000L)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                int newDisplayedSeconds = (int)(millisUntilFinished / 1000L);
                // Whole seconds, truncated (8,700 ms shows 8). Only a change is sent, and
                // displayedSeconds is never reset between timers.
                if (newDisplayedSeconds != displayedSeconds) {

                    // Only send the duration when the displayed second changes
                    displayedSeconds = newDisplayedSeconds;

                    send(PredictionFragment.tag, "duration", String.valueOf(displayedSeconds));
                }
            }

            @Override
            public void onFinish()
            {
                send(PredictionFragment.tag, "duration", String.valueOf(0));
            }
        }.start();
    }

    private void stopCountdownTimer()
    {
        MLog.d(tag, "stopCountdownTimer");

        if (countDownTimer != null) {
            // Calling onFinish by hand pushes the final 0, then cancel stops ticks. The field is
            // kept, so later calls send 0 again.
            countDownTimer.onFinish();
            countDownTimer.cancel();
        }
    }


    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        stopCountdownTimer();

        if (mPrediction != null) {
            // A null registration detaches this fragment from later quiz callbacks once its view
            // is gone.
            mPrediction.registerCallback(null);
        }
    }

    @Override
    protected String getMainComponentName() {
        return "Prediction";
    }
}
