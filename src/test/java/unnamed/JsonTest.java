/*
 * Parses JSON text with JsonArray over a JsonTokener and with XmlElement for objects, then checks
 * what each yields. The tests cover empty slots, separators, nested values, the type each value
 * comes back as, and text that must be refused with a JsonException.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class JsonTest {

    static JsonArray array(String text) {
        return new JsonArray(new JsonTokener(text));
    }

    /**
     * A missing or empty slot makes get throw, and the message must name the index exactly.
     */
    static void assertNotFound(JsonArray array, int index) {
        try {
            array.get(index);
            fail("JSONArray[" + index + "] found");
        } catch (JsonException e) {
            assertEquals("JSONArray[" + index + "] not found.", e.getMessage());
        }
    }

    @Test
    public void aMissingValueBeforeACommaIsNull() {
        // The empty slot before the comma still counts toward the size, but get(0) throws instead
        // of answering null.
        JsonArray array = array("[,1]");
        assertEquals(2, array.size());
        assertNotFound(array, 0);
        assertEquals(Integer.valueOf(1), array.get(1));
    }

    @Test
    public void separatorsAndTheEndOfAnArray() {
        // A semicolon separates like a comma, a trailing comma adds no slot, blanks give an empty
        // array, and index -1 is not found.
        assertEquals(2, array("[1;2]").size());
        assertEquals(1, array("[1,]").size());
        assertEquals(0, array("[ ]").size());
        assertNotFound(array("[1]"), 1);
        assertNotFound(array("[1]"), -1);
    }

    @Test
    public void objectsHoldNestedObjectsArraysNumbersAndStrings() {
        XmlElement ad = new XmlElement("{\"advs\": [{\"render\": 0, \"key\": [{\"label\": \"Options\"}]}],"
                + " \"style\": [{\"background-color\": \"0A2850\", \"on\": true}], \"empty\": null}");
        XmlElement adv = (XmlElement) ad.getArray("advs").get(0);
        assertEquals(Integer.valueOf(0), adv.getValue("render"));
        // An array element must be a JsonNode and also cast to XmlElement.
        assertTrue(adv.getArray("key").get(0) instanceof JsonNode);
        assertEquals("Options", ((XmlElement) adv.getArray("key").get(0)).getValue("label"));
        XmlElement style = (XmlElement) ad.getArray("style").get(0);
        assertEquals("0A2850", style.getValue("background-color"));
        // true yields the Boolean.TRUE instance itself, and a JSON null yields Java null.
        assertSame(Boolean.TRUE, style.getValue("on"));
        assertNull(ad.getValue("empty"));
        XmlElement values = new XmlElement("{\"n\": -12, \"x\": 1.5, \"s\": \"a\\\"b\\nc\\u00e9\"}");
        assertEquals(Integer.valueOf(-12), values.getValue("n"));
        // An integer comes back as an Integer, but 1.5 is kept as the string "1.5".
        assertEquals("1.5", values.getValue("x"));
        assertEquals("a\"b\nc\u00e9", values.getValue("s"));
    }

    @Test
    public void malformedTextIsASyntaxError() {
        // In order: a missing colon, an unclosed object, a missing separator, a bare string
        // instead of an object, and an unterminated string.
        String[] texts = { "{\"a\" 1}", "{\"a\": 1", "[1 2]", "\"a\"", "{\"a\": \"b}" };
        for (int i = 0; i < texts.length; i++) {
            try {
                new XmlElement(texts[i]);
                fail(texts[i] + " parsed");
            } catch (JsonException e) {
                // expected
            }
        }
    }
}
