/*
 * parse runs a recursive-descent Parser whose cursor at is shared by all its methods; value()
 * picks object, array, string or bare word from the next character, and parse then allows only
 * whitespace after it, else throws a RuntimeException naming the position.
 */
package util.json;

/**
 * A JSON value; parse() reads one from text, such as a request body.
 */
public abstract class JsonValue {

	public static JsonValue parse(String text) {
		Parser parser = new Parser(text);
		JsonValue value = parser.value();
		// Any text left over fails: "1 2" parses 1 and stops at 2, below the length 3.
		if (parser.skip() < text.length()) {
			throw parser.error();
		}
		return value;
	}

	private static class Parser {
		private String text;
		private int at;

		Parser(String text) {
			this.text = text;
		}

		int skip() {
			while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
				at++;
			}
			return at;
		}

		RuntimeException error() {
			return new RuntimeException("invalid JSON at position " + at);
		}

		/**
		 * Skips whitespace first and consumes the character only when it matches.
		 */
		boolean next(char c) {
			if (skip() < text.length() && text.charAt(at) == c) {
				at++;
				return true;
			}
			return false;
		}

		JsonValue value() {
			if (next('{')) {
				JsonObject object = new JsonObject();
				while (!next('}')) {
					// Every member after the first needs a comma, and each key must start with a
					// quote, so "{,", a trailing comma before '}' and text that ends early all
					// throw instead of looping.
					if (object.size() > 0 && !next(',') || skip() >= text.length() || text.charAt(at) != '"') {
						throw error();
					}
					String key = string();
					if (!next(':')) {
						throw error();
					}
					// A repeated key replaces the earlier value but keeps its first position.
					object.set(key, value());
				}
				return object;
			} else if (next('[')) {
				JsonArray array = new JsonArray();
				// An unclosed "[1" fails on the missing comma, and "[1,]" fails because ']' leaves
				// an empty word.
				while (!next(']')) {
					if (array.size() > 0 && !next(',')) {
						throw error();
					}
					array.add(value());
				}
				return array;
			} else if (skip() < text.length() && text.charAt(at) == '"') {
				return new JsonPrimitive(string());
			}
			int start = at;
			// A bare word runs up to a structural character, space, tab, line break or quote.
			while (at < text.length() && "{}[],: \t\r\n\"".indexOf(text.charAt(at)) < 0) {
				at++;
			}
			String word = text.substring(start, at);
			if ("true".equals(word) || "false".equals(word)) {
				return new JsonPrimitive(Boolean.valueOf(word));
			} else if ("null".equals(word)) {
				return new JsonPrimitive(null);
			}
			try {
				// "42" and "-7" become Long, "4.2" and "1e3" Double; an integer too long for a
				// long throws from Long.valueOf and ends in the error too.
				return new JsonPrimitive(word.matches("-?\\d+") ? (Number) Long.valueOf(word) : (Number) Double.valueOf(word));
			} catch (NumberFormatException x) {
				// Moves back so the error names where the word began.
				at = start;
				throw error();
			}
		}

		String string() {
			StringBuilder value = new StringBuilder();
			// Steps over the opening quote; value() calls this only with at on a quote.
			at++;
			while (at < text.length() && text.charAt(at) != '"') {
				char c = text.charAt(at++);
				if (c == '\\' && at < text.length()) {
					c = text.charAt(at++);
					int escape = "bfnrt".indexOf(c);
					if (c == 'u' && at + 4 <= text.length()) {
						c = (char) Integer.parseInt(text.substring(at, at += 4), 16);
					} else if (escape >= 0) {
						c = "\b\f\n\r\t".charAt(escape);
					}
				}
				value.append(c);
			}
			// Reaching the end means there was no closing quote; otherwise at moves past it.
			if (at++ >= text.length()) {
				throw error();
			}
			return value.toString();
		}
	}

}
