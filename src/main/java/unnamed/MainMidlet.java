package unnamed;

/**
 * The MIDlet behind an AdCanvas: the ad hands control back through these calls when it ends.
 */
public interface MainMidlet {

	/** Called before startMainApp when the start ad ends. */
	public void constructorMainApp();

	/** Shows the main application after the start ad. */
	public void startMainApp();

	/** Shows the main application again after a mid ad. */
	public void resumeMainApp();
}
