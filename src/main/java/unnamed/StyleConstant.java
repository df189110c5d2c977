package unnamed;

/**
 * Base of the enum-like style constants: a name, a value and the targets it applies to.
 */
public class StyleConstant {
	public String name;
	public int value;
	public int targets;

	public StyleConstant() { }

	public StyleConstant(String name, int value, int targets) {
		this.name = name;
		this.value = value;
		this.targets = targets;
	}
}
