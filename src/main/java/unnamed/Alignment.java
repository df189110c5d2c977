/*
 * Style constant whose constructor arguments pass unchanged to StyleConstant.
 */
package unnamed;

/**
 * An enum-like style constant.
 */
public final class Alignment extends StyleConstant {

    public Alignment() { }

    public Alignment(String name, int value, int targets) {
        super(name, value, targets);
    }
}
