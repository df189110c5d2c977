package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Character metrics read from bytes, and the MIDP font they are drawn with. The bytes hold, when
 * loaded with a default width, that width first (for characters the table does not hold), then
 * one unsigned width a character from the space (32) on.
 */
final class FontData {
	/** The character that metrics[0] measures. */
	static final char FIRST_CHAR = ' ';

	int[] metrics;
	int defaultWidth;
	Font systemFont;

	void load(byte[] data, boolean withDefaultWidth) {
		int start = withDefaultWidth ? 1 : 0;
		defaultWidth = withDefaultWidth ? data[0] & 0xff : 0;
		metrics = new int[data.length - start];
		for (int i = 0; i < metrics.length; i++) {
			metrics[i] = data[start + i] & 0xff;
		}
	}

	/**
	 * Selects the style (Font.STYLE_*) of the system font that the text is drawn in.
	 */
	void setStyle(int style) {
		systemFont = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_MEDIUM);
	}
}
