/*
 * Shows the "LiveGameResults" component and returns null instead of element-specific launch
 * options. sendData lets callers push an event and its data through the inherited send, tagged
 * with this class's name.
 */
package co.evrato.fancompanion.react.ui.elements;

import co.evrato.fancompanion.react.ui.BaseReactFragment;

import com.google.gson.JsonObject;

public class LiveGameResultsFragment extends BaseReactFragment
{
    private static final String tag = LiveGameResultsFragment.class.getSimpleName();

    public void sendData(String eventType, String data) {
        send(LiveGameResultsFragment.tag, eventType, data);
    }

    @Override
    protected JsonObject getSpecificLaunchOptions() {
        return null;
    }

    @Override
    protected String getMainComponentName() {
        return "LiveGameResults";
    }
}
