package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

/**
 * Measures text with a TextLayout's metrics and draws it with its MIDP font.
 */
final class Language {

	static int measureString(TextLayout layout, String s) {
		return layout.stringWidth(s);
	}

	static int charWidth(TextLayout layout, char c) {
		FontData data = layout.font;
		int index = c - FontData.FIRST_CHAR;
		return index >= 0 && index < data.metrics.length ? data.metrics[index] : data.defaultWidth;
	}

	static int charAdvance(TextLayout layout, char c) {
		return charWidth(layout, c);
	}

	/**
	 * Draws one line from originX, cut at endX.
	 */
	static void drawString(TextLayout layout, Graphics g, String s, int originX, int endX, int y) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setFont(layout.font.systemFont);
		g.clipRect(originX, y, endX - originX, layout.font.systemFont.getHeight());
		g.drawString(s, originX, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Draws the text wrapped to the width from originX to endX, a line under the other from y,
	 * while the lines stay above bound. anchor is Graphics.LEFT, HCENTER or RIGHT. Returns the y
	 * under the last line drawn.
	 */
	static int drawWrapped(TextLayout layout, Graphics g, String s, int originX, int endX, int bound, int y,
			int anchor) {
		int lineHeight = layout.font.systemFont.getHeight();
		int x = anchor == Graphics.HCENTER ? (originX + endX) / 2 : anchor == Graphics.RIGHT ? endX : originX;
		g.setFont(layout.font.systemFont);
		Enumeration lines = new WordWrapEnumeration(layout, s, endX - originX);
		while (lines.hasMoreElements() && y + lineHeight <= bound) {
			g.drawString((String) lines.nextElement(), x, y, Graphics.TOP | anchor);
			y += lineHeight;
		}
		return y;
	}
}
