// Stand-in for the maker's LViS SDK (not available): a quiz on what will happen in the show;
// with a fixed duration it closes at getPublishedAt() + getDuration().
package uk.co.evrato.lvis.model.elements;

import com.google.gson.JsonObject;

import uk.co.evrato.lvis.model.elements.base.Quiz;

public class Prediction extends Quiz {

	private boolean fixedDuration;

	public boolean hasFixedDuration() {
		return fixedDuration;
	}

	@Override
	public void apply(JsonObject json) {
		super.apply(json);
		if (json.has("fixed_duration")) fixedDuration = json.get("fixed_duration").getAsBoolean();
	}
}
