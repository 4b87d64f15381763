// Stand-in for the Tectonic voting SDK (not served): the sticky EventBus event telling the connection state.
package com.tectonicinteractive.android.sdk.event;

import com.tectonicinteractive.android.sdk.TectonicException;

import org.json.JSONObject;

public class TectonicConnectionEvent {

    private final JSONObject vars;
    private final TectonicException error;

    /** Connected with the service's vars when error is null, else disconnected. */
    public TectonicConnectionEvent(JSONObject vars, TectonicException error) {
        this.vars = vars;
        this.error = error;
    }

    public boolean isConnected() {
        return error == null;
    }

    public JSONObject getVars() {
        return vars;
    }

    public String getErrorMessage() {
        return error != null ? error.getMessage() : null;
    }

    public TectonicException getError() {
        return error;
    }
}
