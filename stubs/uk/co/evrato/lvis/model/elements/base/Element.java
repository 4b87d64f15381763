// Stand-in for the maker's LViS SDK (not available): the root of the element tree. Times are in
// seconds of server time.
package uk.co.evrato.lvis.model.elements.base;

import com.google.gson.JsonObject;

public abstract class Element {

	private long id;
	private long publishedAt;
	private long updatedAt;

	public long getId() {
		return id;
	}

	public long getPublishedAt() {
		return publishedAt;
	}

	public long getUpdatedAt() {
		return updatedAt;
	}

	/**
	 * Server side: takes the fields that json holds, in the project file's form; the others keep
	 * their values.
	 */
	public void apply(JsonObject json) {
		if (json.has("id")) id = json.get("id").getAsLong();
		if (json.has("published_at")) publishedAt = json.get("published_at").getAsLong();
		if (json.has("updated_at")) updatedAt = json.get("updated_at").getAsLong();
	}
}
