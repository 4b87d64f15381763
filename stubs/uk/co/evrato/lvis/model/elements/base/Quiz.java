// Stand-in for the maker's LViS SDK (not available): a poll with a correct option that the
// server reveals.
package uk.co.evrato.lvis.model.elements.base;

import com.google.gson.JsonObject;

public abstract class Quiz extends BasePoll {

	public enum State { Stopped, Revealed }

	public interface Callback {
		void onVote();

		void onResults();

		void onStateChanged(State state);
	}

	private Callback callback;
	private boolean revealed;
	private int correctOption = -1;

	/** One callback at a time; null detaches. */
	public void registerCallback(Callback callback) {
		this.callback = callback;
	}

	public boolean isRevealed() {
		return revealed;
	}

	/** The index of the correct option; -1 until revealed. */
	public int getCorrectOption() {
		return correctOption;
	}

	/** Server side: the correct option is revealed. */
	public void reveal(int correctOption) {
		this.correctOption = correctOption;
		revealed = true;
		report(REVEALED);
	}

	@Override
	public void apply(JsonObject json) {
		super.apply(json);
		if (json.has("correct_option")) {
			correctOption = json.get("correct_option").getAsInt();
			revealed = true;
		}
	}

	@Override
	protected void onChange(int change) {
		if (callback == null) return;
		if (change == VOTE) callback.onVote();
		if (change == RESULTS) callback.onResults();
		if (change == STOPPED) callback.onStateChanged(State.Stopped);
		if (change == REVEALED) callback.onStateChanged(State.Revealed);
	}
}
