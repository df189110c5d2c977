package unnamed;

import java.util.Enumeration;

/**
 * Reads the cloud service's answers: {"response": {"success": true|false, "<service>": {...}}}.
 */
public class ResponseParser {

	/**
	 * Returns the object that the answer holds for the service.
	 */
	protected final JsonNode getServiceNode(String service, String json) throws JsonException {
		return new XmlElement(json).getNode("response").getNode(service);
	}

	/**
	 * Returns whether the answer says it succeeded.
	 */
	protected final boolean parseStatus(String json) throws JsonException {
		return Boolean.TRUE.equals(new XmlElement(json).getNode("response").get("success"));
	}

	/**
	 * Returns the names of the node's members, or null where it has none.
	 */
	protected final String[] getFieldNames(JsonNode node) {
		if (node.members.isEmpty()) {
			return null;
		}
		String[] names = new String[node.members.size()];
		Enumeration keys = node.members.keys();
		for (int i = 0; i < names.length; i++) {
			names[i] = (String) keys.nextElement();
		}
		return names;
	}
}
