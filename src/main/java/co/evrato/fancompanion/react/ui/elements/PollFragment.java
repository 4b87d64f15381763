/*
 * Drives a poll component from a RegularPoll element. getSpecificLaunchOptions casts the element
 * and stores it in mRegularPoll, so it must run before onJsRendered. onJsRendered registers for
 * the poll's callbacks, starts a countdown unless the poll has stopped, and replays the state
 * already reached. Each callback becomes a send event; any state change also stops the countdown,
 * and only Stopped notifies externalObserver. onDestroyView stops the timer and unregisters.
 */
package co.evrato.fancompanion.react.ui.elements;

import android.os.CountDownTimer;

import co.evrato.fancompanion.react.ui.BaseReactFragment;
import co.evrato.mercury.MLog;

import com.google.gson.JsonObject;

import java.util.Arrays;

import uk.co.evrato.lvis.core.LViS;
import uk.co.evrato.lvis.model.elements.RegularPoll;

public class PollFragment extends BaseReactFragment implements RegularPoll.Callback
{
    protected final static String TAG = PollFragment.class.getSimpleName();

    public interface ExternalObserver
    {
        public void onElementStopped();
    }

    /**
     * Optional listener set from outside. It is told only when the poll reaches Stopped, and only
     * after the "stopped" event is sent.
     */
    public  PollFragment.ExternalObserver externalObserver;

    /**
     * Set in getSpecificLaunchOptions. onJsRendered and the callbacks use it without a null check,
     * and subclasses read it too.
     */
    protected RegularPoll mRegularPoll;

    private CountDownTimer countDownTimer;
    private int displayedSeconds = 0;

    public PollFragment()
    {
    }

    @Override
    protected JsonObject getSpecificLaunchOptions()
    {
        mRegularPoll = (RegularPoll) getElement();

        JsonObject data = new JsonObject();
        data.add("question",            mRegularPoll.getQuestion());
        data.add("options",             mRegularPoll.getOptions());
        data.add("fields",              mRegularPoll.getCustomFields());
        data.addProperty("reveal_results_mode", mRegularPoll.getRevealResultsMode());

        return data;
    }

    @Override
    public void onJsRendered()
    {
        super.onJsRendered();

        MLog.e(TAG, "onJsRendered");

        mRegularPoll.registerCallback(this);

        if (!mRegularPoll.isStopped()) {
            startCountdownTimer();
        }

        initVoteState();
    }

    /**
     * Replays state reached before the view was ready, in the order voted, results, stopped,
     * through the same handlers the poll calls later.
     */
    private void initVoteState()
    {
        MLog.d(TAG, "initVoteState");

        if (mRegularPoll.hasUserVoted()) {
            onVote();
        }

        if (mRegularPoll.hasResults()) {
            onResults();
        }

        if (mRegularPoll.isStopped()) {
            onStateChanged(RegularPoll.State.Stopped);
        }
    }

    // =========================================================================
    // RegularPoll Callbacks
    // =========================================================================

    @Override
    public void onVote()
    {
        send(TAG, "voted", Arrays.toString(mRegularPoll.getUserVote()));
    }

    @Override
    public void onResults()
    {
        send(TAG, "results", mRegularPoll.getResults().toString());
    }

    @Override
    public void onStateChanged (RegularPoll.State state)
    {
        // Runs for every state, so any state change ends the countdown and sends a final 0
        // duration.
        stopCountdownTimer();

        if (state == RegularPoll.State.Stopped) {
            send(TAG, "stopped", null);

            if (externalObserver != null) {
                externalObserver.onElementStopped();
            }
        }
    }

    // =========================================================================
    // Time
    // =========================================================================

    private void startCountdownTimer()
    {
        MLog.d(TAG, "startCountdownTimer");

        // We want to get the _absolute_ duration left based on the current
        // system time so we need to have a notion of the difference between
        // our system time and the server time.
        long systemDelta = LViS.getInstance().getServerTime() - System.currentTimeMillis();
        // Converts the seconds-based end time to device time by removing the server-minus-device
        // offset. Example: published 1000 plus duration 30 ends at 1,030,000 ms; with the server
        // 5,000 ms ahead and the device at 1,010,000, 15,000 ms remain, so 15 s. The long division
        // truncates before Math.round, so 15,999 ms also gives 15.
        long durationInSeconds = Math.round(((mRegularPoll.getPublishedAt() + mRegularPoll.getDuration()) * 1000L - systemDelta - System.currentTimeMillis()) / 1000L);

        // If the end has already passed, the length is zero or negative and Android's timer
        // finishes at once, sending 0.
        countDownTimer = new CountDownTimer(durationInSeconds * 1000L, 1000L)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                int newDisplayedSeconds = (int)(millisUntilFinished / 1000L);
                // Truncates to whole seconds (14,980 ms shows 14) and sends only when that number
                // changes.
                if (newDisplayedSeconds != displayedSeconds) {

                    // Only send the duration when the displayed second changes
                    displayedSeconds = newDisplayedSeconds;

                    send(PollFragment.TAG, "duration", String.valueOf(displayedSeconds));
                }
            }

            @Override
            public void onFinish()
            {
                send(PollFragment.TAG, "duration", String.valueOf(0));
            }
        }.start();
    }

    private void stopCountdownTimer()
    {
        MLog.d(TAG, "stopCountdownTimer");

        if (countDownTimer != null)
        {
            // Calling onFinish by hand sends the final 0 duration before cancel stops further
            // ticks.
            countDownTimer.onFinish();
            countDownTimer.cancel();
        }
    }


    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        stopCountdownTimer();

        if (mRegularPoll != null) {
            // Registering null detaches this fragment, so later poll events no longer reach a
            // destroyed view.
            mRegularPoll.registerCallback(null);
        }
    }

    @Override
    protected String getMainComponentName() {
        return "Poll";
    }
}
