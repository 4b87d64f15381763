// Stand-in for the maker's LViS SDK (not available): an event of the project and the elements
// published into it. The server side (local.LViSServer) changes it; a subscribed client's history
// and callback follow on the thread LViS delivers on. Times are in seconds of server time.
package uk.co.evrato.lvis.model;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import uk.co.evrato.lvis.core.LViS;
import uk.co.evrato.lvis.model.elements.base.Element;

public class Event {

	public enum State { UPCOMING, ACTIVE, FINISHED }

	public interface Callback {
		void onUpdated();

		void onElementPublished(Element element);

		void onElementUpdated(Element element);

		void onElementRevoked(Element element);

		void onStateChanged(State state);
	}

	private String id;
	private String name;
	private long startAt;
	private long endAt;
	private boolean prolonged;
	private State state = State.UPCOMING;
	private JsonObject customFields;
	// what the server holds, and the client's copy that subscribe fills
	private final List<Element> elements = new ArrayList<>();
	private final List<Element> history = new ArrayList<>();
	private boolean subscribed;
	private Callback callback;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public long getStartAt() {
		return startAt;
	}

	/** 0 when the event has no end. */
	public long getEndAt() {
		return endAt;
	}

	public boolean isProlonged() {
		return prolonged;
	}

	public State getState() {
		return state;
	}

	public JsonObject getCustomFields() {
		return customFields;
	}

	/** The elements received since subscribing, oldest first; a live list the app may change. */
	public List<Element> getHistory() {
		return history;
	}

	/** One callback at a time. */
	public void registerCallback(Callback callback) {
		this.callback = callback;
	}

	/** Client side (LViS.subscribe): the history becomes the server's elements. */
	public void load() {
		subscribed = true;
		history.clear();
		history.addAll(elements);
	}

	/** Client side (LViS.close). */
	public void unsubscribe() {
		subscribed = false;
	}

	public boolean isSubscribed() {
		return subscribed;
	}

	/** Client side (LViS.subscribe): the callback hears the current state. */
	public void tellState() {
		if (callback != null) callback.onStateChanged(state);
	}

	/** Server side: the server's elements, oldest first. */
	public List<Element> getElements() {
		return elements;
	}

	/** Server side: takes the fields that json holds, in the project file's form. */
	public void apply(JsonObject json) {
		if (json.has("id")) id = json.get("id").getAsString();
		if (json.has("name")) name = json.get("name").getAsString();
		if (json.has("start_at")) startAt = json.get("start_at").getAsLong();
		if (json.has("end_at")) endAt = json.get("end_at").getAsLong();
		if (json.has("prolonged")) prolonged = json.get("prolonged").getAsBoolean();
		if (json.has("state")) state = State.valueOf(json.get("state").getAsString());
		if (json.has("custom_fields")) customFields = json.getAsJsonObject("custom_fields");
	}

	/** Server side: the event's fields changed (onUpdated). */
	public void update(JsonObject json) {
		apply(json);
		deliver(new Runnable() {
			@Override
			public void run() {
				if (callback != null) callback.onUpdated();
			}
		});
	}

	/** Server side. */
	public void setState(final State state) {
		this.state = state;
		deliver(new Runnable() {
			@Override
			public void run() {
				if (callback != null) callback.onStateChanged(state);
			}
		});
	}

	/** Server side: the element joins the event. */
	public void publish(final Element element) {
		elements.add(element);
		deliver(new Runnable() {
			@Override
			public void run() {
				history.add(element);
				if (callback != null) callback.onElementPublished(element);
			}
		});
	}

	/** Server side: the element, already changed, is reported as updated. */
	public void updated(final Element element) {
		deliver(new Runnable() {
			@Override
			public void run() {
				if (callback != null) callback.onElementUpdated(element);
			}
		});
	}

	/** Server side. */
	public void revoke(final Element element) {
		elements.remove(element);
		deliver(new Runnable() {
			@Override
			public void run() {
				history.remove(element);
				if (callback != null) callback.onElementRevoked(element);
			}
		});
	}

	/** Only a subscribed client hears of the event's changes. */
	private void deliver(final Runnable runnable) {
		if (subscribed) {
			LViS.getInstance().deliver(new Runnable() {
				@Override
				public void run() {
					if (subscribed) runnable.run();
				}
			});
		}
	}
}
