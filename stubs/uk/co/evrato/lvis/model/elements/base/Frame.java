// Stand-in for the maker's LViS SDK (not available): an element with a content type and custom
// fields.
package uk.co.evrato.lvis.model.elements.base;

import com.google.gson.JsonObject;

public abstract class Frame extends Element {

	private String contentType = "";
	private JsonObject customFields = new JsonObject();

	public String getContentType() {
		return contentType;
	}

	public JsonObject getCustomFields() {
		return customFields;
	}

	@Override
	public void apply(JsonObject json) {
		super.apply(json);
		if (json.has("content_type")) contentType = json.get("content_type").getAsString();
		if (json.has("custom_fields")) customFields = json.getAsJsonObject("custom_fields");
	}
}
