package TorleNia;

/**
 * Measures the time since it was last reset.
 */
final class Stopwatch {
    private long start = System.currentTimeMillis();

    void reset() {
        start = System.currentTimeMillis();
    }

    long elapsed() {
        return System.currentTimeMillis() - start;
    }
}
