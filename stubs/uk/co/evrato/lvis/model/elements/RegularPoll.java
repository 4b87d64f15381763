// Stand-in for the maker's LViS SDK (not available): a poll. With reveal_results_mode "on_stop"
// its results are held back until it stops or the app forces the reveal.
package uk.co.evrato.lvis.model.elements;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import uk.co.evrato.lvis.model.elements.base.BasePoll;

public class RegularPoll extends BasePoll {

	public enum State { Stopped }

	public interface Callback {
		void onVote();

		void onResults();

		void onStateChanged(State state);
	}

	private Callback callback;
	private String revealResultsMode = "";
	private JsonElement resultsPerSource;
	private boolean forceReveal;

	/** One callback at a time; null detaches. */
	public void registerCallback(Callback callback) {
		this.callback = callback;
	}

	public String getRevealResultsMode() {
		return revealResultsMode;
	}

	/** Null when the server gave none or the results are still held back. */
	public JsonElement getResultsPerSource() {
		return hasResults() ? resultsPerSource : null;
	}

	public void setForceReveal() {
		boolean held = getResults() != null && !hasResults();
		forceReveal = true;
		if (held) report(RESULTS);
	}

	@Override
	public boolean hasResults() {
		return super.hasResults() && (forceReveal || isStopped() || !"on_stop".equals(revealResultsMode));
	}

	/** Server side: new results with their split per source (nullable). */
	public void setResults(JsonElement results, JsonElement resultsPerSource) {
		this.resultsPerSource = resultsPerSource;
		setResults(results);
	}

	@Override
	public void apply(JsonObject json) {
		super.apply(json);
		if (json.has("reveal_results_mode")) revealResultsMode = json.get("reveal_results_mode").getAsString();
		if (json.has("results_per_source")) resultsPerSource = json.get("results_per_source");
	}

	@Override
	protected void onChange(int change) {
		if (callback == null) return;
		if (change == VOTE) callback.onVote();
		if (change == RESULTS) callback.onResults();
		if (change == STOPPED) callback.onStateChanged(State.Stopped);
	}
}
