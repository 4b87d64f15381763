// Stand-in for the maker's Enmasse SDK (not available): the installation's session id, made once
// and kept in the app's SharedPreferences.
package uk.co.evrato.enmasse.core;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.UUID;

public class Enmasse {

	private static Enmasse instance;

	public static synchronized Enmasse getInstance() {
		if (instance == null) {
			instance = new Enmasse();
		}
		return instance;
	}

	public synchronized String getSessionId() {
		SharedPreferences prefs = application().getSharedPreferences("enmasse", 0);
		String sessionId = prefs.getString("session_id", null);
		if (sessionId == null) {
			sessionId = UUID.randomUUID().toString();
			prefs.edit().putString("session_id", sessionId).apply();
		}
		return sessionId;
	}

	// The calls carry no Context, so the running application is asked for.
	private static Application application() {
		try {
			return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
