/*
 * Stand-in for the phone's media device (see Manager): the camera, a player of unknown duration
 * whose snapshot is a picture file, or a video player that plays for its media's duration and then
 * reports end of media. Both are their own VideoControl, which shows nothing.
 */
package stub;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Enumeration;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

import org.microemu.midp.media.BasicPlayer;

public final class DevicePlayer extends BasicPlayer implements VideoControl, Runnable {

    /** The system property that names the picture file the camera takes; none: the camera is refused. */
    public static final String CAMERA_PICTURE = "camera.picture";

    private final String contentType;
    private final long duration;
    /** The media time when the player last started or stopped, in microseconds. */
    private long mediaTime;
    private long startedAt;
    private Thread clock;

    public DevicePlayer(String contentType, long duration) {
        this.contentType = contentType;
        this.duration = duration;
    }

    public void realize() {
        if (getState() == UNREALIZED) {
            setState(REALIZED);
        }
    }

    public void prefetch() {
        if (getState() == UNREALIZED || getState() == REALIZED) {
            setState(PREFETCHED);
        }
    }

    public synchronized void start() {
        if (getState() == STARTED || getState() == CLOSED) {
            return;
        }
        if (duration != TIME_UNKNOWN && mediaTime >= duration) {
            mediaTime = 0;
        }
        startedAt = System.currentTimeMillis();
        setState(STARTED);
        if (duration != TIME_UNKNOWN) {
            clock = new Thread(this);
            clock.start();
        }
        report(PlayerListener.STARTED, Long.valueOf(mediaTime));
    }

    public synchronized void stop() {
        if (getState() != STARTED) {
            return;
        }
        mediaTime = getMediaTime();
        clock = null;
        setState(PREFETCHED);
        report(PlayerListener.STOPPED, Long.valueOf(mediaTime));
    }

    /**
     * The clock of a video: ends the media once its duration has played.
     */
    public void run() {
        while (true) {
            synchronized (this) {
                if (clock != Thread.currentThread()) {
                    return;
                }
                if (getMediaTime() >= duration) {
                    mediaTime = duration;
                    clock = null;
                    setState(PREFETCHED);
                    report(PlayerListener.END_OF_MEDIA, Long.valueOf(duration));
                    return;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public synchronized long getMediaTime() {
        if (getState() != STARTED) {
            return mediaTime;
        }
        long time = mediaTime + (System.currentTimeMillis() - startedAt) * 1000;
        return duration == TIME_UNKNOWN ? time : Math.min(time, duration);
    }

    public synchronized long setMediaTime(long now) {
        mediaTime = Math.max(0, duration == TIME_UNKNOWN ? now : Math.min(now, duration));
        startedAt = System.currentTimeMillis();
        return mediaTime;
    }

    public long getDuration() {
        return duration;
    }

    public synchronized void close() {
        if (getState() == CLOSED) {
            return;
        }
        clock = null;
        setState(CLOSED);
        report(PlayerListener.CLOSED, null);
    }

    public String getContentType() {
        return contentType;
    }

    public Control getControl(String controlType) {
        return controlType.endsWith("VideoControl") ? this : null;
    }

    public Control[] getControls() {
        return new Control[] { this };
    }

    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setDisplayFullScreen(boolean fullScreenMode) {
    }

    public void setVisible(boolean visible) {
    }

    /**
     * The camera's picture: the bytes of the file that the system property camera.picture names.
     * Without that file the camera is refused, as a phone whose user denies it.
     */
    public byte[] getSnapshot(String imageType) throws MediaException {
        if (duration != TIME_UNKNOWN) {
            throw new MediaException("Only the camera takes snapshots");
        }
        String name = System.getProperty(CAMERA_PICTURE);
        if (name == null || !new File(name).isFile()) {
            throw new SecurityException("Camera access denied");
        }
        try {
            return Files.readAllBytes(new File(name).toPath());
        } catch (IOException e) {
            throw new MediaException("Cannot read the camera picture: " + e.getMessage());
        }
    }

    private void report(String event, Object data) {
        Enumeration listeners = getListenersVector().elements();
        while (listeners.hasMoreElements()) {
            ((PlayerListener) listeners.nextElement()).playerUpdate(this, event, data);
        }
    }
}
