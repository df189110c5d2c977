/*
 * Splits text into lines no wider than maxWidth, measured with the given TextLayout, and
 * enumerates them. The split runs lazily on the first hasMoreElements call, so nextElement must
 * only follow a true hasMoreElements; later calls just compare index with the line count. Lines
 * break at spaces and at newlines, and a word wider than a whole line is cut between characters.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class WordWrapEnumeration implements Enumeration {
	private boolean prepared = false;

	private TextLayout metrics;
	private String text;
	private int maxWidth;

	private String[] lines;
	private int index;

	public WordWrapEnumeration(TextLayout metrics, String text, int maxWidth) {
		this.metrics = metrics;
		this.text = text;
		this.maxWidth = maxWidth;
	}

	public final boolean hasMoreElements() {
		if(!prepared) {
			prepared = true;

			// create the seperate lines; 

			int i = 0;                          
			String[] result = null;
			// Null text yields no lines; a non-positive width, or text that already fits, yields
			// the whole text as a single line.
			if(text == null) 
				result = new String[0];
			else if(maxWidth <= 0) 
				result = new String[] { text };
			else if(measure(text) <= maxWidth) 
				result = new String[] { text };
			else {
				char[] chars = text.toCharArray();   
				Vector resultVector = new Vector();
				StringBuffer lineBuffer = new StringBuffer();
				StringBuffer wordBuffer = new StringBuffer();
				for (i = 0; i < chars.length; i++) {
					wordBuffer.append(chars[i]);
					if (chars[i] == ' ') {
						// A space ends the word and stays attached to it; if the pending line plus
						// this word overflows, the line is emitted first and the word starts the
						// next one.
						if (measure(lineBuffer.toString()) + measure(wordBuffer.toString()) > maxWidth) {
							resultVector.addElement(lineBuffer.toString());
							lineBuffer.delete(0, lineBuffer.length());
						}
						lineBuffer.append(wordBuffer);
						wordBuffer.delete(0, wordBuffer.length());
						continue;
					}
					if(chars[i] == '\n')
					{
						lineBuffer.append(wordBuffer);
						wordBuffer.delete(0, wordBuffer.length());
						resultVector.addElement(lineBuffer.toString().trim());
						lineBuffer.delete(0, lineBuffer.length());
					}
					else 
					{
						if (measure(lineBuffer.toString()) + measure(wordBuffer.toString()) > maxWidth) {
							if(lineBuffer.length() > 0) {
								// Rewinds i so the partial word is read again onto the next line
								// once the current line is emitted; with word "cd" pending, i
								// moves back two and the loop increment lands on "c".
								i -= wordBuffer.length();
								wordBuffer.delete(0, wordBuffer.length());
								resultVector.addElement(lineBuffer.toString().trim());
								lineBuffer.delete(0, lineBuffer.length());
							} else {
								// A word too wide for an empty line is hard-broken. The last
								// character is dropped and re-read, and the fitting prefix is
								// emitted; a lone character too wide for the line is a line itself.
								if (wordBuffer.length() > 1) {
									wordBuffer.deleteCharAt(wordBuffer.length() - 1);
									i--;
								}
								lineBuffer.append(wordBuffer);
								wordBuffer.delete(0, wordBuffer.length());
								resultVector.addElement(lineBuffer.toString().trim());
								lineBuffer.delete(0, lineBuffer.length());
							}
						}
					}
				}
				// Flushes the last word, which had no trailing space, first emitting the pending
				// line if the word would not fit beside it.
				if(measure(wordBuffer.toString()) > 0) {
					if (measure(lineBuffer.toString()) + measure(wordBuffer.toString()) > maxWidth) {
						resultVector.addElement(lineBuffer.toString().trim());
						lineBuffer.delete(0, lineBuffer.length());
					}
					lineBuffer.append(wordBuffer);
				}
				if(lineBuffer.length() > 0) {
					resultVector.addElement(lineBuffer.toString().trim());
				}

				String[] results = new String[resultVector.size()];
				i = 0;
				Enumeration e = resultVector.elements();
				while(e.hasMoreElements()) {
					results[i] = (String)e.nextElement();
					i++;
				}
				result = results;
			}
			lines = result;
		}
		if(index < lines.length)
			return true;

		return false;
	}

	public final Object nextElement() {
		return lines[index++];
	}

	private int measure(String s) {
		return metrics.stringWidth(s);
	}

} // WordWrapEnumeration
