/*
 * Captures through the camera and checks the outcome both with a picture source set and without
 * one. The device player takes its picture from the file named by the camera.picture property;
 * when that property is cleared, the capture is refused.
 */
package TorleNia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class CameraIT {

    @Test
    public void captureShowsThePictureCutToTheFrame() throws Exception {
        // The source is larger than the 240x320 frame, so the frame is cut from its middle:
        // (300-240)/2 = 30 and (400-320)/2 = 40.
        File file = Phone.picture("camera.png", 300, 400);
        System.setProperty("camera.picture", file.getPath());
        Phone.menu("text.json");
        Phone.select("Camera");
        Phone.await("the viewfinder", () -> Phone.state() == 3);
        Phone.press("Capture");
        // Polls the state and the frame together, and treats the picture as ready only when both
        // hold.
        Phone.await("the picture", () -> Phone.state() == 5 && Phone.get(Phone.canvas(), "frameImage") != null);
        Image frame = (Image) Phone.get(Phone.canvas(), "frameImage");
        assertEquals(240, frame.getWidth());
        assertEquals(320, frame.getHeight());
        assertArrayEquals(Phone.pixels(ImageIO.read(file), 30, 40, 240, 320), Phone.pixels(frame));
    }

    @Test
    public void aRefusedCameraShowsItsMessageAndBackLeadsToTheMenu() throws Exception {
        // With no picture configured, the capture is refused, as the message asserted below shows.
        System.clearProperty("camera.picture");
        Phone.menu("text.json");
        Phone.select("Camera");
        Phone.press("Capture");
        Phone.await("the message", () -> Phone.state() == 10);
        // Text compared exactly as AppState holds it, double space included.
        assertEquals("Please Allow Camera to  take Picture", Phone.get("TorleNia.AppState", "message"));
        assertNull(Phone.get(Phone.canvas(), "capturedImage"));
        Phone.press("Back");
        Phone.await("List");
        // Back leads to the menu list in state 7, the same state that StartIT sees after the start
        // ad.
        assertEquals(7, Phone.state());
    }
}
