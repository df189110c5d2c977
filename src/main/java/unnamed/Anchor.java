package unnamed;

/**
 * An enum-like style constant.
 */
public final class Anchor extends StyleConstant {

	public Anchor() { }

	/**
	 * Passes name, value and targets to StyleConstant unchanged.
	 */
	public Anchor(String name, int value, int targets) {
		super(name, value, targets);
	}
}
