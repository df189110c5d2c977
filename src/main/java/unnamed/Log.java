package unnamed;

/**
 * Debug output of the SDK.
 */
public final class Log {

	public static void debug(String message) {
		System.out.println("[debug] " + message);
	}
}
