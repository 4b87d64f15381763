// Stand-in for the maker's LViS SDK (not available): the client side. Its server is
// local.LViSServer, which serves the project file that setProjectFile names. Everything it reports
// (observer, subscribe answers, event and element callbacks) is delivered in order on the main
// looper.
package uk.co.evrato.lvis.core;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import local.LViSServer;
import uk.co.evrato.lvis.LViSObserver;
import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.util.ResultCallback;

public class LViS {

	private static final long FIRST_BACKOFF_MILLIS = 1000, MAX_BACKOFF_MILLIS = 30000;

	private static LViS instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private LViSObserver observer;
	private boolean connected;
	private boolean initialised;
	private long backoffMillis = FIRST_BACKOFF_MILLIS;

	private String projectUuid;
	private long serverTimeOffset;
	private JsonObject assets;
	private JsonObject settings;
	private final List<Event> events = new ArrayList<>();
	// what the server pushed while the connection was down, delivered once it is back
	private final List<Runnable> missed = new ArrayList<>();

	public static synchronized LViS getInstance() {
		if (instance == null) {
			instance = new LViS();
		}
		return instance;
	}

	/**
	 * Where the server finds the project file; the app names it from a setting at start. Both sides
	 * start afresh: the server reads the file again, the client is closed and forgets the project.
	 */
	public void setProjectFile(String path) {
		close();
		projectUuid = null;
		serverTimeOffset = 0;
		assets = null;
		settings = null;
		events.clear();
		LViSServer.setProjectFile(path);
	}

	/**
	 * Connects: onInit(false) once the project is loaded; a failed attempt or a dropped connection
	 * gives onScheduleReinit and a new attempt after a growing backoff, then onInit(true).
	 */
	public void open(LViSObserver observer) {
		close();
		this.observer = observer;
		handler.post(connectRunnable);
	}

	public void close() {
		handler.removeCallbacksAndMessages(null);
		observer = null;
		connected = false;
		initialised = false;
		backoffMillis = FIRST_BACKOFF_MILLIS;
		missed.clear();
		for (Event event : events) {
			event.unsubscribe();
		}
	}

	private final Runnable connectRunnable = new Runnable() {
		@Override
		public void run() {
			JsonObject project = LViSServer.connect();
			if (project == null) {
				scheduleReinit();
				return;
			}
			projectUuid = project.get("uuid").getAsString();
			serverTimeOffset = project.has("server_time_offset") ? project.get("server_time_offset").getAsLong() : 0;
			assets = project.getAsJsonObject("assets");
			settings = project.getAsJsonObject("settings");
			events.clear();
			events.addAll(LViSServer.getEvents());
			connected = true;
			backoffMillis = FIRST_BACKOFF_MILLIS;
			boolean reinit = initialised;
			initialised = true;
			observer.onInit(reinit);
			List<Runnable> replay = new ArrayList<>(missed);
			missed.clear();
			for (Runnable runnable : replay) {
				runnable.run();
			}
		}
	};

	private void scheduleReinit() {
		connected = false;
		observer.onScheduleReinit(backoffMillis);
		handler.postDelayed(connectRunnable, backoffMillis);
		backoffMillis = Math.min(backoffMillis * 2, MAX_BACKOFF_MILLIS);
	}

	/** Server side (LViSServer.dropConnection): an open connection goes down. */
	public void connectionLost() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (connected) scheduleReinit();
			}
		});
	}

	/**
	 * Runs what the server pushes on the delivery thread while connected; what it pushes while the
	 * connection is down follows, in order, once it is back (after onInit(true)).
	 */
	public void deliver(final Runnable runnable) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (connected) {
					runnable.run();
				} else if (initialised) {
					missed.add(runnable);
				}
			}
		});
	}

	public List<Event> getAllEvents() {
		return events;
	}

	/**
	 * Loads the event's history, then answers onSuccess(event) and tells the event's callback its
	 * current state. onFailed for an unknown event or without a connection.
	 */
	public void subscribe(final Event event, final ResultCallback callback) {
		final Runnable answer = new Runnable() {
			@Override
			public void run() {
				if (!connected) {
					callback.onFailed("No connection to LViS");
				} else if (!events.contains(event)) {
					callback.onFailed("Unknown event " + event.getId());
				} else {
					event.load();
					callback.onSuccess(event);
					event.tellState();
				}
			}
		};
		// A round trip: the answer comes after what the caller posts right after asking.
		handler.post(new Runnable() {
			@Override
			public void run() {
				handler.post(answer);
			}
		});
	}

	/** Milliseconds. */
	public long getServerTime() {
		return System.currentTimeMillis() + serverTimeOffset;
	}

	public String getProjectUuid() {
		return projectUuid;
	}

	public JsonObject getAssets() {
		return assets;
	}

	/** The app's settings from the project; AppSettings loads them once LViS has initialised. */
	public JsonObject getSettings() {
		return settings;
	}

	/** Server side (LViSServer.publishEvent). */
	public void eventPublished(final Event event) {
		deliver(new Runnable() {
			@Override
			public void run() {
				if (!events.contains(event)) events.add(event);
				if (observer != null) observer.onEventPublished(event);
			}
		});
	}

	/** Server side (LViSServer.changeSettings). */
	public void settingsChanged(final JsonObject settings) {
		deliver(new Runnable() {
			@Override
			public void run() {
				LViS.this.settings = settings;
				if (observer != null) observer.onSettingsChanged();
			}
		});
	}
}
