package co.evrato.fancompanion.react.ui.elements;

import com.google.gson.JsonObject;

import uk.co.evrato.lvis.core.LViS;

public class EmoteAlongFragment extends PollFragment
{
    private static final String TAG = EmoteAlongFragment.class.getSimpleName();

    @Override
    protected JsonObject getSpecificLaunchOptions()
    {
        JsonObject data = super.getSpecificLaunchOptions();

        // We want to get the _absolute_ duration left based on the current
        // system time so we need to have a notion of the difference between
        // our system time and the server time.
        long systemDelta = LViS.getInstance().getServerTime() - System.currentTimeMillis();
        // Published time plus duration is in seconds, and the delta moves it to local time. E.g.
        // published 1000, duration 30 gives 1,030,000 ms server time.
        long endTime = ((mRegularPoll.getPublishedAt() + mRegularPoll.getDuration()) * 1000L) - systemDelta;
        long durationLeft = endTime - System.currentTimeMillis();
        // A poll already past its end reports zero rather than a negative time.
        if (durationLeft < 0) {
            durationLeft = 0;
        }

        data.addProperty("duration", mRegularPoll.getDuration());
        // Whole seconds, truncated: 2,900 ms left becomes 2.
        data.addProperty("duration_left", durationLeft / 1000);

        return data;
    }

    @Override
    public void onJsRendered()
    {
        super.onJsRendered();

        if (mRegularPoll != null) {
            mRegularPoll.setForceReveal();
        }
    }

    @Override
    protected String getMainComponentName() {
        return "EmotionGame";
    }
}
