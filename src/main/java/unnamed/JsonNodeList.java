package unnamed;

/**
 * A JSON array whose entries are objects.
 */
public final class JsonNodeList {
	private final JsonArray array;

	JsonNodeList(JsonArray array) {
		this.array = array;
	}

	public int size() {
		return array.size();
	}

	public JsonNode get(int index) throws JsonException {
		return (JsonNode) array.get(index);
	}
}
