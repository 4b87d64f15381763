// Stand-in for the Tectonic voting SDK (not served): the app's side of the voting service, which here is
// local.TectonicService in the same process. Connection changes go out on EventBus as a sticky
// TectonicConnectionEvent; answers and listener calls come back later on the main thread, as from a network service.
package com.tectonicinteractive.android.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tectonicinteractive.android.sdk.event.TectonicConnectionEvent;

import local.TectonicService;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class TectonicSDKBridge implements TectonicService.Client {

    private static TectonicSDKBridge instance;

    /** One listener a key pattern: "name" for one var, "name.*" for every var under it. */
    private final Map<String, TectonicSDK.Callback> listeners = new LinkedHashMap<>();

    private interface Call {
        Object run() throws Exception;
    }

    public static synchronized TectonicSDKBridge getInstance(Context context) {
        if (instance == null) {
            instance = new TectonicSDKBridge();
            TectonicService.setClient(instance);
        }
        return instance;
    }

    /** Registers the subscriber with EventBus; it gets the current connection state as a sticky event. */
    public void attach(Object subscriber) {
        EventBus bus = EventBus.getDefault();
        if (!bus.isRegistered(subscriber)) {
            bus.postSticky(connectionEvent());
            bus.register(subscriber);
        }
    }

    public void detach(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
        synchronized (listeners) {
            listeners.clear();
        }
    }

    public void login(final String username, final String password, TectonicSDK.Callback callback) {
        answer(callback, () -> TectonicService.login(username, password));
    }

    public void getVars(TectonicSDK.Callback callback) {
        answer(callback, () -> TectonicService.connection());
    }

    public void addListener(String keyPattern, TectonicSDK.Callback callback) {
        synchronized (listeners) {
            listeners.put(keyPattern, callback);
        }
    }

    public void vote(final int contestantId, final int count, TectonicSDK.Callback callback) {
        answer(callback, () -> TectonicService.vote(contestantId, count));
    }

    public void exec(final String method, final JSONObject params, TectonicSDK.Callback callback) {
        answer(callback, () -> TectonicService.exec(method, params));
    }

    public void question(final String name, final String email, final String phone, final String question,
                         final String logFileUrl, TectonicSDK.Callback callback) {
        answer(callback, () -> TectonicService.question(name, email, phone, question, logFileUrl));
    }

    /** A new connection (or none) has no listeners yet: the subscriber adds them again once connected. */
    @Override
    public void connectionChanged() {
        synchronized (listeners) {
            listeners.clear();
        }
        EventBus.getDefault().postSticky(connectionEvent());
    }

    @Override
    public void varsChanged(JSONObject changes) {
        synchronized (listeners) {
            for (Map.Entry<String, TectonicSDK.Callback> listener : listeners.entrySet()) {
                String pattern = listener.getKey();
                JSONObject matching = new JSONObject();
                for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (pattern.endsWith(".*") ? key.startsWith(pattern.substring(0, pattern.length() - 1))
                            : key.equals(pattern)) {
                        try {
                            matching.put(key, changes.opt(key));
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
                if (matching.length() > 0) {
                    deliver(listener.getValue(), matching, null);
                }
            }
        }
    }

    private TectonicConnectionEvent connectionEvent() {
        try {
            return new TectonicConnectionEvent(TectonicService.connection(), null);
        } catch (TectonicException e) {
            return new TectonicConnectionEvent(null, e);
        }
    }

    private void answer(TectonicSDK.Callback callback, Call call) {
        try {
            deliver(callback, call.run(), null);
        } catch (TectonicException e) {
            deliver(callback, null, e);
        } catch (Exception e) {
            deliver(callback, null, new TectonicException(-1, e.toString()));
        }
    }

    private void deliver(final TectonicSDK.Callback callback, final Object result, final TectonicException error) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) {
                callback.onError(error);
                return;
            }
            try {
                callback.onSuccess(result);
            } catch (Exception e) {
                callback.onError(new TectonicException(-1, e.toString()));
            }
        });
    }
}
