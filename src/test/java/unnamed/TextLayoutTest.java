/*
 * Builds a TextLayout from a metrics byte array and wraps text into lines that fit a pixel width
 * with WordWrapEnumeration. The tests check widths taken from the metrics and breaks at spaces and
 * newlines. They also cover hard breaks inside a long word, a width below one character, null text
 * and width zero.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class TextLayoutTest {
    /** Default width 7, the space 3 wide, every other character 6. */
    static final TextLayout LAYOUT = new TextLayout(metrics(), "", true);

    /**
     * 97 bytes: the default width first, then 96 character widths, of which the space comes first.
     */
    static byte[] metrics() {
        byte[] data = new byte[1 + 96];
        data[0] = 7;
        data[1] = 3;
        for (int i = 2; i < data.length; i++) {
            data[i] = 6;
        }
        return data;
    }

    static String[] wrap(String text, int width) {
        WordWrapEnumeration lines = new WordWrapEnumeration(LAYOUT, text, width);
        Vector result = new Vector();
        while (lines.hasMoreElements()) {
            result.addElement(lines.nextElement());
        }
        String[] array = new String[result.size()];
        result.copyInto(array);
        return array;
    }

    @Test
    public void widthsComeFromTheMetrics() {
        // leadingWidth equals the space's width and totalWidth the default width.
        assertEquals(3, LAYOUT.leadingWidth);
        assertEquals(7, LAYOUT.totalWidth);
        assertEquals(6 + 3 + 6 + 7, LAYOUT.measureWidth("a b\u00ff"));
        // Three spaces measure 7, not 3*3 = 9, and null measures 7 as well.
        assertEquals(7, LAYOUT.measureWidth("   "));
        assertEquals(7, LAYOUT.measureWidth(null));
    }

    @Test
    public void textThatFitsIsOneUntrimmedLine() {
        // Text within the width comes back as one line, with its leading and trailing spaces kept.
        assertArrayEquals(new String[] { " ab cd " }, wrap(" ab cd ", 100));
    }

    @Test
    public void linesBreakAtSpacesAndNewlines() {
        // "aaaa" is 24, but 24 + 3 + 24 = 51 exceeds 40, so the line breaks at the space and the
        // space is dropped.
        assertArrayEquals(new String[] { "aaaa", "bbbb" }, wrap("aaaa bbbb", 40));
        // The newline forces a break, and "cd efgh" is 6*2 + 3 + 24 = 39, which exceeds 30, so it
        // splits again.
        assertArrayEquals(new String[] { "ab", "cd", "efgh" }, wrap("ab\ncd efgh", 30));
    }

    @Test
    public void aWordTooWideIsHardBroken() {
        // Three characters take 18 and fit in 20, but four take 24, so the word is cut every three
        // characters.
        assertArrayEquals(new String[] { "abc", "def", "gh" }, wrap("abcdefgh", 20));
    }

    @Test(timeout = 5000)
    public void aWidthNarrowerThanOneCharacterGivesACharacterALine() {
        // Even at a width of 5, below one character's 6, each line still takes one character, so
        // wrapping ends; the timeout fails the test if it does not.
        assertArrayEquals(new String[] { "a", "b" }, wrap("ab", 5));
    }

    @Test
    public void nullTextHasNoLinesAndNoWidthKeepsTheText() {
        // Null text gives no lines, and width 0 returns the whole text as a single line.
        assertArrayEquals(new String[0], wrap(null, 40));
        assertArrayEquals(new String[] { "aaaa bbbb" }, wrap("aaaa bbbb", 0));
    }
}
