/*
 * Wraps bytes in a zlib stream without compressing them. The stream is a two-byte header,
 * uncompressed deflate blocks from writeBlock, and a big-endian Adler-32 trailer of the input from
 * adler32.
 */
package TorleNia;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Encoder that writes data stored in the ZLIB format.
 */
final class ZlibEncoder {

    public static byte[] deflateStored(byte[] srcbuf) throws IOException {
        // Initial capacity is the input plus 6 bytes for the header and checksum, plus about 5
        // header bytes per block; the stream grows if the estimate is short.
        ByteArrayOutputStream destbuf = new ByteArrayOutputStream(srcbuf.length + 6 + srcbuf.length / 32000 * 5);
        DataOutputStream dout = new DataOutputStream(destbuf);
        
        // 8 * 256 + 29 is 2077, a multiple of 31, as the zlib header check requires.
        dout.writeByte(8);
        dout.writeByte(29);
        
        int i = 0;
        // Full blocks are written while more than 32000 bytes remain, so 64000 bytes give one
        // 32000-byte block plus a final 32000-byte block, and empty input gives a single empty
        // final block.
        for (; srcbuf.length - i > 32000; i += 32000)
            writeBlock(dout, false, srcbuf, i, (char) 32000);
        
        writeBlock(dout, true, srcbuf, i, (char) (srcbuf.length - i));
        dout.writeInt(adler32(srcbuf) );
        
        return destbuf.toByteArray();
    }

    private static void writeBlock(DataOutputStream dout, boolean finalBlock, byte[] srcbuf, int offset, char blockLength) throws IOException {
        // Stored-block header: the BFINAL bit with type 00, then the length and its ones'
        // complement, each written low byte first.
        dout.writeByte(finalBlock? 1: 0);
        dout.writeByte(blockLength);
        dout.writeByte(blockLength >> 8 & 0xff);
        dout.writeByte(blockLength ^ 0xffff);
        dout.writeByte((blockLength ^ 0xffff) >> 8 & 0xff);
        
        dout.write(srcbuf, offset, blockLength);
    }

    private static int adler32(byte[] data) {
        int s1 = 1;
        int s2 = 0;

        for (int i = 0; i < data.length; i++) {
            // The byte is read as unsigned, and both sums are reduced modulo 65521 at each step so
            // they stay below 65521.
            s1 = (s1 + (data[i] >= 0? data[i]: data[i] + 256) ) % 65521;
            s2 = (s2 + s1) % 65521;
        }

        return s2 << 16 | s1;
    }
}
