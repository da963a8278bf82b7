package util.json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object. Values are read as text or as numbers, whichever way they
 * were given.
 */
public class JsonObject extends JsonValue {

	private Map<String, JsonValue> values = new LinkedHashMap<String, JsonValue>();

	/**
	 * @return the value as text, or null where there is none
	 */
	public String get(String key) {
		JsonValue value = values.get(key);
		if (value instanceof JsonPrimitive) {
			Object primitive = ((JsonPrimitive) value).getValue();
			return primitive == null ? null : primitive.toString();
		}
		return value == null ? null : value.toString();
	}

	public String get(String key, String ifNull) {
		String value = get(key);
		return value == null ? ifNull : value;
	}

	public double get(String key, double ifNull) {
		String value = get(key);
		return value == null ? ifNull : Double.parseDouble(value);
	}

	public long get(String key, long ifNull) {
		return (long) get(key, (double) ifNull);
	}

	public int get(String key, int ifNull) {
		return (int) get(key, (double) ifNull);
	}

	/**
	 * Sets a JsonValue, or any other value as a JsonPrimitive.
	 */
	public void set(String key, Object value) {
		values.put(key, value instanceof JsonValue ? (JsonValue) value : new JsonPrimitive(value));
	}

	public int size() {
		return values.size();
	}

	public String toString() {
		StringBuilder json = new StringBuilder("{");
		for (Map.Entry<String, JsonValue> entry : values.entrySet()) {
			json.append(json.length() > 1 ? "," : "").append(new JsonPrimitive(entry.getKey())).append(':').append(entry.getValue());
		}
		return json.append('}').toString();
	}

}
