// Stand-in for the LViS server (the maker's service, not available here). It serves one project,
// read from the JSON file that the app names at start (LViS.setProjectFile, from a setting): uuid,
// server_time_offset (ms), assets, settings and events with their elements (see
// stubs/data/lvis_project.json). The static calls below are what the server would push; a run or
// a test makes them, and each changes the held state and reaches the connected client's observer
// and callbacks in order.
package local;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import uk.co.evrato.lvis.core.LViS;
import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.Data;
import uk.co.evrato.lvis.model.elements.FlexiPoll;
import uk.co.evrato.lvis.model.elements.Prediction;
import uk.co.evrato.lvis.model.elements.RegularPoll;
import uk.co.evrato.lvis.model.elements.Trivia;
import uk.co.evrato.lvis.model.elements.base.BasePoll;
import uk.co.evrato.lvis.model.elements.base.Element;
import uk.co.evrato.lvis.model.elements.base.Quiz;

public final class LViSServer {

	private static String projectFile;
	private static JsonObject project;
	private static final List<Event> events = new ArrayList<>();
	private static boolean up = true;

	private LViSServer() {
	}

	/** The file is read afresh on the next connection or call; the connection is up. */
	public static synchronized void setProjectFile(String path) {
		projectFile = path;
		project = null;
		events.clear();
		up = true;
	}

	/** What a connecting client gets: null while the connection is down or the file can't be read. */
	public static synchronized JsonObject connect() {
		if (!up) return null;
		try {
			return project();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static synchronized List<Event> getEvents() {
		return new ArrayList<>(events);
	}

	private static JsonObject project() throws Exception {
		if (project == null) {
			if (projectFile == null) throw new IllegalStateException("No LViS project file set");
			try (Reader reader = new FileReader(projectFile)) {
				JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
				for (JsonElement event : json.getAsJsonArray("events")) {
					events.add(event(event.getAsJsonObject()));
				}
				project = json;
			}
		}
		return project;
	}

	private static JsonObject loaded() {
		try {
			return project();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Event event(JsonObject json) {
		Event event = new Event();
		event.apply(json);
		if (json.has("elements")) {
			for (JsonElement element : json.getAsJsonArray("elements")) {
				event.publish(element(element.getAsJsonObject()));
			}
		}
		return event;
	}

	/** "type" picks the class: data, poll, flexi_poll, prediction or trivia. */
	private static Element element(JsonObject json) {
		Element element;
		switch (json.get("type").getAsString()) {
			case "data": element = new Data(); break;
			case "poll": element = new RegularPoll(); break;
			case "flexi_poll": element = new FlexiPoll(); break;
			case "prediction": element = new Prediction(); break;
			case "trivia": element = new Trivia(); break;
			default: throw new IllegalArgumentException("Unknown element type " + json.get("type"));
		}
		element.apply(now("published_at"));
		element.apply(now("updated_at"));
		element.apply(json);
		return element;
	}

	/** {key: server time in seconds}. */
	private static JsonObject now(String key) {
		long offset = project != null && project.has("server_time_offset") ? project.get("server_time_offset").getAsLong() : 0;
		JsonObject json = new JsonObject();
		json.addProperty(key, (System.currentTimeMillis() + offset) / 1000);
		return json;
	}

	private static Event findEvent(String eventId) {
		loaded();
		for (Event event : events) {
			if (event.getId().equals(eventId)) return event;
		}
		throw new IllegalArgumentException("Unknown event " + eventId);
	}

	private static Event eventOf(long elementId) {
		loaded();
		for (Event event : events) {
			for (Element element : event.getElements()) {
				if (element.getId() == elementId) return event;
			}
		}
		throw new IllegalArgumentException("Unknown element " + elementId);
	}

	private static Element find(Event event, long elementId) {
		for (Element element : event.getElements()) {
			if (element.getId() == elementId) return element;
		}
		throw new IllegalArgumentException("Unknown element " + elementId);
	}

	/** Sets the "data" of the name/data entry "name" in the asset list "group", e.g. leaderboard. */
	public static synchronized void setAsset(String group, String name, String data) {
		JsonObject assets = loaded().getAsJsonObject("assets");
		if (!assets.has(group)) assets.add(group, new JsonArray());
		for (JsonElement entry : assets.getAsJsonArray(group)) {
			if (entry.getAsJsonObject().get("name").getAsString().equals(name)) {
				entry.getAsJsonObject().addProperty("data", data);
				return;
			}
		}
		JsonObject entry = new JsonObject();
		entry.addProperty("name", name);
		entry.addProperty("data", data);
		assets.getAsJsonArray(group).add(entry);
	}

	/** The app's settings are replaced; the client hears onSettingsChanged. */
	public static synchronized void changeSettings(JsonObject settings) {
		loaded().add("settings", settings);
		LViS.getInstance().settingsChanged(settings);
	}

	/** A new event in the project file's form, elements included; the client hears onEventPublished. */
	public static synchronized Event publishEvent(JsonObject json) {
		loaded();
		Event event = event(json);
		events.add(event);
		LViS.getInstance().eventPublished(event);
		return event;
	}

	/** Start/end times, name, custom fields...; a subscribed client hears Event.Callback.onUpdated. */
	public static synchronized void updateEvent(String eventId, JsonObject json) {
		findEvent(eventId).update(json);
	}

	public static synchronized void setEventState(String eventId, Event.State state) {
		findEvent(eventId).setState(state);
	}

	/** published_at and updated_at default to now. */
	public static synchronized Element publishElement(String eventId, JsonObject json) {
		Event event = findEvent(eventId);
		Element element = element(json);
		event.publish(element);
		return element;
	}

	/** json holds the element's "id" and the fields that change; updated_at defaults to now. */
	public static synchronized void updateElement(String eventId, JsonObject json) {
		Event event = findEvent(eventId);
		Element element = find(event, json.get("id").getAsLong());
		element.apply(now("updated_at"));
		element.apply(json);
		event.updated(element);
	}

	public static synchronized void revokeElement(String eventId, long elementId) {
		Event event = findEvent(eventId);
		event.revoke(find(event, elementId));
	}

	/** The poll's callback hears onVote, then the event's onElementUpdated. */
	public static synchronized void recordVote(long elementId, int... options) {
		Event event = eventOf(elementId);
		BasePoll poll = (BasePoll) changed(event, elementId);
		poll.recordVote(options);
		event.updated(poll);
	}

	/** resultsPerSource (nullable) counts only for a RegularPoll. */
	public static synchronized void setPollResults(long elementId, JsonElement results, JsonElement resultsPerSource) {
		Event event = eventOf(elementId);
		BasePoll poll = (BasePoll) changed(event, elementId);
		if (poll instanceof RegularPoll) {
			((RegularPoll) poll).setResults(results, resultsPerSource);
		} else {
			poll.setResults(results);
		}
		event.updated(poll);
	}

	public static synchronized void stopPoll(long elementId) {
		Event event = eventOf(elementId);
		BasePoll poll = (BasePoll) changed(event, elementId);
		poll.stop();
		event.updated(poll);
	}

	public static synchronized void revealAnswer(long elementId, int correctOption) {
		Event event = eventOf(elementId);
		Quiz quiz = (Quiz) changed(event, elementId);
		quiz.reveal(correctOption);
		event.updated(quiz);
	}

	private static Element changed(Event event, long elementId) {
		Element element = find(event, elementId);
		element.apply(now("updated_at"));
		return element;
	}

	/** The client hears onScheduleReinit and retries with a growing backoff until restored. */
	public static synchronized void dropConnection() {
		up = false;
		LViS.getInstance().connectionLost();
	}

	/** The client's next attempt succeeds: onInit(true), then what was pushed meanwhile. */
	public static synchronized void restoreConnection() {
		up = true;
	}
}
