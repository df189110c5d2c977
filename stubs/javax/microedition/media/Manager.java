/*
 * Stand-in for the phone's camera and video device. It replaces MicroEmulator's Manager, whose
 * createPlayer(String) answers null and whose createPlayer(InputStream, String) plays audio only, so
 * it must come before microemu-midp on the class path. playTone, which MicroEmulator's tone player
 * calls, is kept.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.microemu.midp.media.audio.PCTone;

import stub.DevicePlayer;

public final class Manager {

    private static final PCTone pcTone = new PCTone();

    /**
     * "capture://video" gives the camera; see DevicePlayer.getSnapshot for the picture it takes.
     */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (!locator.startsWith("capture://video")) {
            throw new MediaException("No device for " + locator);
        }
        return new DevicePlayer("image/png", Player.TIME_UNKNOWN);
    }

    /**
     * Gives a video player for an MP4 or 3GP stream: it shows nothing and plays for the duration
     * that the stream's movie header gives, then reports end of media.
     */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        ByteArrayOutputStream media = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = stream.read(buffer)) != -1) {
            media.write(buffer, 0, count);
        }
        return new DevicePlayer(type, movieDuration(media.toByteArray()));
    }

    /**
     * Reads the duration, in microseconds, from the "mvhd" box of an MP4 or 3GP file.
     */
    private static long movieDuration(byte[] media) throws MediaException {
        for (int i = 0; i + 4 <= media.length; i++) {
            if (media[i] == 'm' && media[i + 1] == 'v' && media[i + 2] == 'h' && media[i + 3] == 'd') {
                boolean longTimes = media[i + 4] == 1;
                int at = i + 8 + (longTimes ? 16 : 8);
                long timescale = number(media, at, 4);
                long duration = number(media, at + 4, longTimes ? 8 : 4);
                return duration * 1000000L / timescale;
            }
        }
        throw new MediaException("No movie header in the media");
    }

    private static long number(byte[] data, int offset, int length) throws MediaException {
        if (offset + length > data.length) {
            throw new MediaException("Movie header cut short");
        }
        long value = 0;
        for (int i = 0; i < length; i++) {
            value = value << 8 | data[offset + i] & 0xff;
        }
        return value;
    }

    public static synchronized void playTone(int frequency, int time, int volume) throws MediaException {
        pcTone.play(frequency, time, volume);
    }
}
