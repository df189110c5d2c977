package unnamed;

/**
 * Thrown when a JSON text cannot be parsed or a value is missing. Unchecked, so that a bad answer
 * reaches the caller's own error handling.
 */
public final class JsonException extends RuntimeException {

	public JsonException(String message) {
		super(message);
	}
}
