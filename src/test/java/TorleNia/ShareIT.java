/*
 * Shares a captured picture with a typed token and checks what the server and the app keep
 * afterwards. The helper walks from the menu through Camera, Capture and Share. The AppState flags
 * show when the upload has finished or failed. The tests cover a known token that stores the user
 * and can be liked, an unknown token that still uploads, and a server stopped before the share.
 */
package TorleNia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

public class ShareIT {

    @Before
    public void picture() throws Exception {
        // The picture is exactly the frame size, so the frame covers all of it and the upload can
        // be compared from (0,0).
        System.setProperty("camera.picture", Phone.picture("camera.png", 240, 320).getPath());
    }

    /** From the menu: Camera, Capture, Share with the token. */
    static void share(String token) {
        Phone.select("Camera");
        Phone.press("Capture");
        // The same readiness test as in CameraIT: state 5 and a frame both present before Share is
        // pressed.
        Phone.await("the picture", () -> Phone.state() == 5 && Phone.get(Phone.canvas(), "frameImage") != null);
        Phone.press("Share");
        ((TextBox) Phone.await("TextBox")).setString(token);
        Phone.press("OK");
    }

    /**
     * Reads a static Boolean of AppState by name; a null value would fail on unboxing.
     */
    static boolean flag(String name) {
        return ((Boolean) Phone.get("TorleNia.AppState", name)).booleanValue();
    }

    @Test
    public void aKnownTokenStoresTheUserUploadsThePngLikesThenAMidAdLeadsToTheMenu() throws Exception {
        Phone.menu("text.json");
        share("demo-token");
        Phone.await("the upload", () -> flag("finished"));
        // Slot 0 keeps the profile request made with the token, and slot 1 the user id that the
        // server gave for it.
        String[] slots = (String[]) Phone.get("TorleNia.LevelLockStore", "slots");
        assertEquals("http://cloud.example/social/me?fields=id,name&accessToken=demo-token", slots[0]);
        assertEquals("1001", slots[1]);
        assertEquals("1001", Phone.get(Phone.canvas(), "savedUserId"));
        File[] stored = Phone.uploads.listFiles();
        assertEquals(1, stored.length);
        Image frame = (Image) Phone.get(Phone.canvas(), "frameImage");
        // The stored PNG must decode to exactly the frame's pixels.
        assertArrayEquals(Phone.pixels(frame), Phone.pixels(ImageIO.read(stored[0]), 0, 0, 240, 320));

        Phone.press("Like");
        // A Like is only counted once AppState's hasText flag is set.
        Phone.await("the like", () -> flag("hasText"));

        // Leaving for the menu passes through an ad that must be skipped.
        Phone.press("Menu");
        Phone.await("AdCanvas");
        Phone.press("Skip Ad");
        Phone.await("List");
        assertEquals(7, Phone.state());
        // Back at the menu, the frame has been dropped, and Camera opens the viewfinder again.
        assertNull(Phone.get(Phone.canvas(), "frameImage"));
        Phone.select("Camera");
        Phone.await("the viewfinder again", () -> Phone.state() == 3);
    }

    @Test
    public void anUnknownTokenStillUploadsWithoutAUser() throws Exception {
        Phone.menu("text.json");
        share("nobody");
        Phone.await("the upload", () -> flag("finished"));
        // An unknown token leaves slot 1 and the saved user empty, but the picture is still
        // uploaded.
        assertNull(((String[]) Phone.get("TorleNia.LevelLockStore", "slots"))[1]);
        assertNull(Phone.get(Phone.canvas(), "savedUserId"));
        assertEquals(1, Phone.uploads.listFiles().length);
    }

    @Test
    public void withTheServerStoppedTheShareFails() throws Exception {
        Phone.menu("text.json");
        // Stopped only after the menu shows, so just the share finds no server; failed is set, and
        // finished stays false.
        Phone.server.stop();
        share("demo-token");
        Phone.await("the failure", () -> flag("failed"));
        assertFalse(flag("finished"));
    }
}
