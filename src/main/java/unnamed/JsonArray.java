package unnamed;

import java.util.Vector;

/**
* Array of values parsed from a JSON text.
*/ 
public final class JsonArray {
	
	/**
     * The vector where the JSONArray's values are kept.
     */
	private Vector values;

	/**
     * Construct an empty JSONArray.
     */
	public JsonArray() {
		this.values = new Vector();
	}

	/**
     * Construct a JSONArray from a JSONTokener.
     * 
     * @param x
     *            A JSONTokener
     * @throws JsonException
     *             If there is a syntax error.
     */
	public JsonArray(JsonTokener x) throws JsonException {
		this();
		// "[]" gives an empty array.
		if (x.nextClean() != '[') {
			throw x.syntaxError("A JSONArray text must start with '['");
		}
		if (x.nextClean() == ']') {
			return;
		}
		x.back();
		while (true) {
			// A comma where a value is expected records null, so "[,1]" gives null then 1.
			if (x.nextClean() == ',') {
				x.back();
				values.addElement(null);
			} else {
				x.back();
				values.addElement(x.nextValue());
			}
			switch (x.nextClean()) {
			case ',':
			// ';' is accepted as a separator. A separator just before ']' is allowed, so "[1,]"
			// has size 1.
			case ';':
				if (x.nextClean() == ']') {
					return;
				}
				x.back();
				break;
			case ']':
				return;
			default:
				throw x.syntaxError("Expected a ',' or ']'");
			}
		}
	}
	/**
     * Get the object value associated with an index.
     * 
     * @param index
     *            The index must be between 0 and size() -1.
     * @return An object value.
     * @throws JsonException
     *             If there is no value for the index.
     */
	public final Object get(int index) throws JsonException {
		// An out-of-range index and a stored null both throw the same "not found" exception.
		Object object = index >= 0 && index < values.size() ? values.elementAt(index ): null;
		if (object == null) {
			throw new JsonException("JSONArray[" + index + "] not found.");
		}
		return object;
	}
	/**
     * Get the number of elements in the JSONArray, included nulls.
     * 
     * @return The length (or size).
     */
	public final int size() {
		return values.size();
	}
}
