package unnamed;

/**
* A key and value pair.
*/
public final class KeyValuePair {
	
	/**
	 * Creates an instance of KeyValuePair class
	 * @param key property name
	 * @param value property value in String format
	 */
	public KeyValuePair(String key, String value) { }
}
