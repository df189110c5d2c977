/*
 * Parses one JSON object from a JsonTokener into the inherited members table, reading a key, a
 * colon, a value and a separator in turn until the closing brace, and throws JsonException at the
 * first character out of place.
 */
package unnamed;

import java.util.Enumeration;

/**
 * A JSON object parsed from its text, as AdCanvas reads an ad.
 */
public final class XmlElement extends JsonNode {

	public XmlElement(String source) throws JsonException {
		this(new JsonTokener(source));
	}

	XmlElement(JsonTokener x) throws JsonException {
		if (x.nextClean() != '{') {
			throw x.syntaxError("A JSON object text must start with '{'");
		}
		if (x.nextClean() == '}') {
			return;
		}
		x.back();
		while (true) {
			if (x.nextClean() == 0) {
				throw x.syntaxError("A JSON object text must end with '}'");
			}
			x.back();
			// Keys are read through nextValue, so unquoted keys are accepted, and numeric keys
			// become their decimal text.
			String key = String.valueOf(x.nextValue());
			if (x.nextClean() != ':') {
				throw x.syntaxError("Expected a ':' after a key");
			}
			Object value = x.nextValue();
			// A null value is not stored, so has(key) is false for "key": null, as for a missing
			// key.
			if (value != null) {
				members.put(key, value);
			}
			switch (x.nextClean()) {
			case ',':
			case ';':
				// A separator followed directly by '}' ends the object, so a trailing comma is
				// accepted; ';' also separates members.
				if (x.nextClean() == '}') {
					return;
				}
				x.back();
				break;
			case '}':
				return;
			default:
				throw x.syntaxError("Expected a ',' or '}'");
			}
		}
	}

	public Enumeration keys() {
		return members.keys();
	}

	public JsonArray getArray(String key) {
		return (JsonArray) get(key);
	}

	public Object getValue(String key) {
		return get(key);
	}
}
