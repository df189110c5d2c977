package TorleNia;

final class AppState {

    /** Width of the display in pixels. */
    static int screenWidth = 240;

    /** Height of the display in pixels. */
    static int screenHeight = 320;

    /** Current application screen. */
    static int state = 1;
	/**
	 * Set together with state 10 by the file browser and the snapshot thread.
	 */
	static String message = "";
	static boolean uploading;
	static boolean finished;
	static boolean failed;
	static boolean hasText = false;
	static boolean noResponse = false;
	

}
