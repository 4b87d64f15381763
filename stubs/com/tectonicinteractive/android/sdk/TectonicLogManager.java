// Stand-in for the Tectonic voting SDK (not served): the in-memory voting log that the voting history and the
// problem report show.
package com.tectonicinteractive.android.sdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TectonicLogManager {

    private static TectonicLogManager instance;

    private final JSONArray logs = new JSONArray();

    public static synchronized TectonicLogManager getInstance() {
        if (instance == null) {
            instance = new TectonicLogManager();
        }
        return instance;
    }

    /** Adds an entry: its time, the event, the error or "false", and the contestant when one is given. */
    public synchronized void logEntry(String event, String error, Integer contestantId) {
        try {
            JSONObject entry = new JSONObject();
            entry.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
            entry.put("event", event);
            entry.put("error", error != null ? error : "false");
            entry.put("contestant", contestantId);
            logs.put(entry);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** A copy of the entries, oldest first. */
    public synchronized JSONArray getLogs() {
        try {
            return new JSONArray(logs.toString());
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
