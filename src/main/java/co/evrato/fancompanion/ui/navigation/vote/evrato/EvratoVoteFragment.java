package co.evrato.fancompanion.ui.navigation.vote.evrato;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import co.evrato.mercury.MLog;
import uk.co.evrato.lvis.core.LViS;
import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.util.ResultCallback;

/**
 * Voting through LViS. HomeActivity hands it the newest vote event (null when there is none) and
 * the connection state; startVotingFlow subscribes that event while connected.
 */
public class EvratoVoteFragment extends Fragment {

    private static final String TAG = "EvratoVoteFragment";

    private Event event;
    // startVotingFlow is first called from LViS's onInit, so the connection is up until a
    // scheduled reconnect says otherwise.
    private boolean connected = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public void connectionChanged(boolean connected) {
        this.connected = connected;
    }

    public void startVotingFlow() {
        if (!connected || event == null) {
            return;
        }
        final Event voteEvent = event;
        LViS.getInstance().subscribe(voteEvent, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                MLog.d(TAG, "subscribe event=" + voteEvent.getName() + " onSuccess");
            }

            @Override
            public void onFailed(String error) {
                MLog.d(TAG, "subscribe event=" + voteEvent.getName() + " onFailed error=" + error);
            }
        });
    }
}
