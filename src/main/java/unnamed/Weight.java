package unnamed;

/**
 * An enum-like style constant.
 */
public final class Weight extends StyleConstant {
	public Weight() { }
	public Weight(String name, int value, int targets) {
		super(name, value, targets);
	}
}
