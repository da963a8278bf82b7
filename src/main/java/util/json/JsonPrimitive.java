/*
 * Holds a raw Java value; toString writes non-strings with String.valueOf (null as null, booleans
 * and numbers as Java prints them) and strings quoted with escapes.
 */
package util.json;

/**
 * A JSON string, number, boolean or null.
 */
public class JsonPrimitive extends JsonValue {

	private Object value;

	public JsonPrimitive(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public String toString() {
		if (!(value instanceof String)) {
			return String.valueOf(value);
		}
		StringBuilder json = new StringBuilder("\"");
		for (char c : ((String) value).toCharArray()) {
			if (c == '"' || c == '\\') {
				json.append('\\').append(c);
			} else if (c < ' ') {
				json.append(String.format("\\u%04x", (int) c));
			} else {
				json.append(c);
			}
		}
		return json.append('"').toString();
	}

}
