package unnamed;

/**
 * Thrown when the SDK configuration is wrong.
 */
public final class ConfigException extends RuntimeException {
}
