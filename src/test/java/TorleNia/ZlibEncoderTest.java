/*
 * Checks ZlibEncoder.deflateStored by inflating its output with java.util.zip.Inflater and
 * comparing both the bytes and the exact stream length.
 */
package TorleNia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.zip.Inflater;

import org.junit.Test;

public class ZlibEncoderTest {

    /**
     * Fails unless the stream ends and yields exactly size bytes.
     */
    static byte[] inflate(byte[] data, int size) throws Exception {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        byte[] result = new byte[size];
        int length = inflater.inflate(result);
        assertTrue(inflater.finished());
        assertEquals(size, length);
        return result;
    }

    @Test
    public void storedBlocksInflateBack() throws Exception {
        byte[] data = new byte[70000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31 + i / 256);
        }
        byte[] zlib = ZlibEncoder.deflateStored(data);
        // Expected length: a 2-byte header, three stored blocks of 5 header bytes each, the data
        // itself, and a 4-byte Adler-32 trailer, so 70000 bytes must be split into three blocks.
        assertEquals(2 + 3 * 5 + data.length + 4, zlib.length);
        assertArrayEquals(data, inflate(zlib, data.length));
    }

    @Test
    public void emptyInputIsOneEmptyBlock() throws Exception {
        byte[] zlib = ZlibEncoder.deflateStored(new byte[0]);
        // Even empty input gets one block with its 5 header bytes: 2 + 5 + 4 = 11 bytes.
        assertEquals(2 + 5 + 4, zlib.length);
        assertEquals(0, inflate(zlib, 0).length);
    }
}
