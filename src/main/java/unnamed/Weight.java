package unnamed;

/**
 * An enum-like style constant.
 */
public final class Weight extends StyleConstant {
	public Weight() { }
	public Weight(String name, int value, int targets) {
		// The targets argument is ignored, and every Weight gets 1413.
		super(name, value, 1413);
	}
}
