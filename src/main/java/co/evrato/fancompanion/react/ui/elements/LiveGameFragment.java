/*
 * Poll view for the "LiveGame" component. sendData lets outside code push any event through the
 * inherited send under this class's tag.
 */
package co.evrato.fancompanion.react.ui.elements;

public class LiveGameFragment extends PollFragment
{
    private static final String tag = LiveGameFragment.class.getSimpleName();

    public void sendData(String eventType, String data) {
        send(LiveGameFragment.tag, eventType, data);
    }

    @Override
    protected String getMainComponentName() {
        return "LiveGame";
    }
}
