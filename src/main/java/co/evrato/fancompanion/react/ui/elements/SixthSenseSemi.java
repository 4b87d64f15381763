/*
 * Poll view for "SixthSenseSemi". Its launch options add is_stopped, read from the element at
 * launch time, to the usual poll options.
 */
package co.evrato.fancompanion.react.ui.elements;

import com.google.gson.JsonObject;

import uk.co.evrato.lvis.model.elements.RegularPoll;

public class SixthSenseSemi extends PollFragment
{
    @Override
    protected JsonObject getSpecificLaunchOptions()
    {
        JsonObject payload = super.getSpecificLaunchOptions();
        payload.addProperty("is_stopped", ((RegularPoll) getElement()).isStopped());

        return payload;
    }

    @Override
    protected String getMainComponentName() {
        return "SixthSenseSemi";
    }
}
