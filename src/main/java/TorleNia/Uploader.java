package TorleNia;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Encodes the canvas's frame as PNG and posts it with MultipartPoster.
 */
final class Uploader {
    private static int[] crcTable;

    /**
     * Clears the status of the last share, so that a new share or picture starts afresh.
     */
    void reset() {
        AppState.uploading = false;
        AppState.finished = false;
        AppState.failed = false;
        AppState.hasText = false;
        AppState.noResponse = false;
    }

    /**
     * Encodes canvas.frameImage (its pixels kept in pixelBuffer, the PNG in snapshotCache) and posts
     * it to url on its own thread, with the user's id where it is known.
     */
    void upload(MainCanvas canvas, String url) throws IOException {
        Image frame = canvas.frameImage;
        int width = frame.getWidth();
        int height = frame.getHeight();
        canvas.pixelBuffer = new int[width * height];
        frame.getRGB(canvas.pixelBuffer, 0, width, 0, 0, width, height);
        canvas.snapshotCache = encodePng(canvas.pixelBuffer, width, height);
        Hashtable fields = new Hashtable();
        if (canvas.savedUserId != null) {
            fields.put("user", canvas.savedUserId);
        }
        new Thread(new MultipartPoster(url, fields, "file", "image.png", "image/png", canvas.snapshotCache))
                .start();
    }

    /**
     * Writes 8-bit RGB PNG: each row is filter byte 0 then its pixels, all in stored zlib blocks.
     */
    static byte[] encodePng(int[] argb, int width, int height) throws IOException {
        byte[] rows = new byte[height * (1 + width * 3)];
        int at = 0;
        for (int y = 0; y < height; y++) {
            rows[at++] = 0;
            for (int x = 0; x < width; x++) {
                int pixel = argb[y * width + x];
                rows[at++] = (byte) (pixel >> 16);
                rows[at++] = (byte) (pixel >> 8);
                rows[at++] = (byte) pixel;
            }
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream headerData = new DataOutputStream(header);
        headerData.writeInt(width);
        headerData.writeInt(height);
        headerData.write(new byte[] { 8, 2, 0, 0, 0 });
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
        writeChunk(out, "IHDR", header.toByteArray());
        writeChunk(out, "IDAT", ZlibEncoder.deflateStored(rows));
        writeChunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void writeChunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes();
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        int crc = update(0xffffffff, typeBytes);
        out.writeInt(~update(crc, data));
    }

    /**
     * CRC-32 as PNG computes it, over the chunk's type and data.
     */
    private static int update(int crc, byte[] data) {
        if (crcTable == null) {
            int[] table = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
                }
                table[n] = c;
            }
            crcTable = table;
        }
        for (int i = 0; i < data.length; i++) {
            crc = crcTable[(crc ^ data[i]) & 0xff] ^ (crc >>> 8);
        }
        return crc;
    }
}
