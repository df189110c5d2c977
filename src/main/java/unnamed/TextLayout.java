/*
 * Wraps a loaded FontData and hands measuring and drawing to Language. The constructor loads the
 * font bytes, stores the resource name as text, and takes the leading width from the first metrics
 * entry and the total width from the font default. drawText and drawWrapped reset the font style
 * to 0 before drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextLayout {

	public String text = "";
	public int leadingWidth = 0;
	public int totalWidth = 0;
	public static int instanceCount = 0;
	
	static int defaultWidth = 140;
	
	FontData font;
	
	public TextLayout(byte[] fontData, String translatorResourceName, boolean useMIDPAlways) {
		font = new FontData();
		font.load(fontData,true);
		text = translatorResourceName;
		leadingWidth = font.metrics[0];
		totalWidth = font.defaultWidth;
	}
	
	/**
	 * Null or blank input returns totalWidth, the font default, rather than a measured width.
	 */
	public final int measureWidth(String s) {
		if(s != null && s.trim().length() != 0)
			return Language.measureString(this,s);
		return totalWidth;
	}
	
	public final int charWidth(char c) {
		return Language.charWidth(this,c);
	}
	
	public final int charAdvance(char c) {
		return Language.charAdvance(this,c);
	}
	
	public final int stringWidth(String s) {
		int x = 0;
		for(int i = 0; i < s.length(); i++) {

			char c = s.charAt(i);
			x += charAdvance(c);

		}
		return x;
	}
	
	public final void drawText(Graphics g, String s, int originX, int endX, int y) {
		font.setStyle(0);
		Language.drawString(this,g,s,originX,endX,y);
	}
	
	public final int drawWrapped(Graphics g, String s, int originX, int endX, int bound, int y, int anchor) {
		font.setStyle(0);
		return Language.drawWrapped(this,g,s,originX,endX,bound,y,anchor);
	}
}
