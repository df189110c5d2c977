package unnamed;

/**
 * Reads the values of a JSON text one character at a time: strings, numbers (as Integer where
 * they fit, else as their text), true, false, null, objects (as XmlElement) and arrays (as
 * JsonArray).
 */
public final class JsonTokener {
	private final String source;
	private int index;

	public JsonTokener(String source) {
		this.source = source;
	}

	/**
	 * Returns the next character, or 0 past the end of the text.
	 */
	private char next() {
		char c = index < source.length() ? source.charAt(index) : 0;
		index++;
		return c;
	}

	/**
	 * Steps back one character, so that the last one read is read again.
	 */
	public void back() {
		index--;
	}

	/**
	 * Returns the next character that is not white space, or 0 past the end of the text.
	 */
	public char nextClean() {
		char c;
		do {
			c = next();
		} while (c != 0 && c <= ' ');
		return c;
	}

	public Object nextValue() throws JsonException {
		char c = nextClean();
		if (c == '"' || c == '\'') {
			return nextString(c);
		}
		if (c == '{') {
			back();
			return new XmlElement(this);
		}
		if (c == '[') {
			back();
			return new JsonArray(this);
		}
		StringBuffer text = new StringBuffer();
		while (c >= ' ' && ",:]}/\\\"[{;=#".indexOf(c) < 0) {
			text.append(c);
			c = next();
		}
		back();
		String value = text.toString().trim();
		if (value.length() == 0) {
			throw syntaxError("Missing value");
		}
		if (value.equals("true")) {
			return Boolean.TRUE;
		}
		if (value.equals("false")) {
			return Boolean.FALSE;
		}
		if (value.equals("null")) {
			return null;
		}
		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			return value;
		}
	}

	private String nextString(char quote) throws JsonException {
		StringBuffer text = new StringBuffer();
		while (true) {
			char c = next();
			if (c == 0 || c == '\n' || c == '\r') {
				throw syntaxError("Unterminated string");
			}
			if (c == quote) {
				return text.toString();
			}
			if (c == '\\') {
				c = next();
				switch (c) {
				case 'b':
					text.append('\b');
					break;
				case 'f':
					text.append('\f');
					break;
				case 'n':
					text.append('\n');
					break;
				case 'r':
					text.append('\r');
					break;
				case 't':
					text.append('\t');
					break;
				case 'u':
					if (index + 4 > source.length()) {
						throw syntaxError("Unterminated string");
					}
					text.append((char) Integer.parseInt(source.substring(index, index + 4), 16));
					index += 4;
					break;
				default:
					text.append(c);
				}
			} else {
				text.append(c);
			}
		}
	}

	public JsonException syntaxError(String message) {
		return new JsonException(message + " at character " + index);
	}
}
