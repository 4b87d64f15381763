// Stand-in for the maker's LViS SDK (not available): an element the user votes on. Its state
// changes come from the server side (local.LViSServer) and reach the subclass's callback on the
// thread LViS delivers on.
package uk.co.evrato.lvis.model.elements.base;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import uk.co.evrato.lvis.core.LViS;

public abstract class BasePoll extends Frame {

	protected static final int VOTE = 0, RESULTS = 1, STOPPED = 2, REVEALED = 3;

	private JsonElement question = new JsonObject();
	private JsonElement options = new JsonArray();
	private long duration;
	private int[] userVote;
	private JsonElement results;
	private boolean stopped;

	public JsonElement getQuestion() {
		return question;
	}

	public JsonElement getOptions() {
		return options;
	}

	/** Seconds from getPublishedAt(). */
	public long getDuration() {
		return duration;
	}

	/** The indexes of the options the user voted for. */
	public int[] getUserVote() {
		return userVote;
	}

	public boolean hasUserVoted() {
		return userVote != null;
	}

	public JsonElement getResults() {
		return results;
	}

	public boolean hasResults() {
		return results != null;
	}

	public boolean isStopped() {
		return stopped;
	}

	@Override
	public void apply(JsonObject json) {
		super.apply(json);
		if (json.has("question")) question = json.get("question");
		if (json.has("options")) options = json.get("options");
		if (json.has("duration")) duration = json.get("duration").getAsLong();
		if (json.has("results")) results = json.get("results");
		if (json.has("stopped")) stopped = json.get("stopped").getAsBoolean();
		if (json.has("user_vote")) userVote = new Gson().fromJson(json.get("user_vote"), int[].class);
	}

	/** Server side: the user's vote was recorded. */
	public void recordVote(int[] vote) {
		userVote = vote;
		report(VOTE);
	}

	/** Server side: new results; they reach the callback once they may be shown. */
	public void setResults(JsonElement results) {
		this.results = results;
		if (hasResults()) report(RESULTS);
	}

	/** Server side: voting closed. Results held back until the stop are told first. */
	public void stop() {
		boolean held = results != null && !hasResults();
		stopped = true;
		if (held && hasResults()) report(RESULTS);
		report(STOPPED);
	}

	protected void report(final int change) {
		LViS.getInstance().deliver(new Runnable() {
			@Override
			public void run() {
				onChange(change);
			}
		});
	}

	/** Runs on the delivery thread; subclasses pass the change on to their callback. */
	protected void onChange(int change) {
	}
}
