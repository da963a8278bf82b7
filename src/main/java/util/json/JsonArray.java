/*
 * Keeps values in the order they were added and renders them comma-separated between brackets.
 */
package util.json;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON array.
 */
public class JsonArray extends JsonValue {

	private List<JsonValue> values = new ArrayList<JsonValue>();

	public void add(JsonValue value) {
		values.add(value);
	}

	public int size() {
		return values.size();
	}

	public String toString() {
		StringBuilder json = new StringBuilder("[");
		for (JsonValue value : values) {
			// A length above 1 means an element already follows '[', so adding 1 and then "a"
			// gives [1,"a"].
			json.append(json.length() > 1 ? "," : "").append(value);
		}
		return json.append(']').toString();
	}

}
