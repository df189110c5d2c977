package unnamed;

import java.util.Hashtable;

/**
 * A JSON object as the response parsers read it. A member whose value is null is left out.
 */
public class JsonNode {
	final Hashtable members = new Hashtable();

	public final boolean has(String key) {
		return members.containsKey(key);
	}

	/**
	 * Returns the member's value, or null where there is none.
	 */
	public final Object get(String key) {
		return members.get(key);
	}

	public final JsonNode getNode(String key) {
		return (JsonNode) get(key);
	}

	public final JsonNodeList getList(String key) {
		return new JsonNodeList((JsonArray) get(key));
	}
}
