/*
 * Style constant; the three-argument constructor defers entirely to StyleConstant.
 */
package unnamed;

/**
 * An enum-like style constant.
 */
public final class Justify extends StyleConstant {

  public Justify() { }
	
	public Justify(String name, int value, int targets) {
		super(name, value, targets);
	}
}
