/*
 * Drives the file browser from the main menu through MicroEmulator's file system and checks the
 * three results of opening an entry. Opening a picture scales it into a form, and Ok hands that
 * same image to the canvas. A file that does not decode shows an error, and Back then climbs the
 * directory tree one level at a time. A root removed after it was listed also shows an error, and
 * Back from that error relists the roots.
 */
package TorleNia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

public class BrowseIT {
    /**
     * Folder that the browser lists as c/pics/; setup writes its text file here.
     */
    static final File PICS = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/pics");

    @BeforeClass
    public static void files() throws Exception {
        // Runs once before any test, so c/ and pics/ exist before the first listing is read.
        PICS.mkdirs();
        FileWriter notes = new FileWriter(new File(PICS, "notes.txt"));
        // The contents do not decode as an image, which leads to the error form in the second
        // test.
        notes.write("not a picture");
        notes.close();
    }

    @Test
    public void anOpenedImageIsScaledAndOkShowsIt() throws Exception {
        // The path is given to Phone.picture, which resolves it under the target directory, not
        // under user.home.
        File file = Phone.picture("phone-home/.microemulator/filesystem/c/pics/photo.png", 480, 640);
        Phone.menu("text.json");
        Phone.select("Browse");
        // The browser opens on the list of roots, titled with the bare file URL.
        assertEquals("file:///", ((List) Phone.await("FileBrowser")).getTitle());
        Phone.select("c/");
        Phone.select("pics/");
        Phone.select("photo.png");
        Form form = (Form) Phone.await("Form");
        Image shown = ((ImageItem) form.get(0)).getImage();
        BufferedImage picture = ImageIO.read(file);
        // The expected image is half the source in each direction: 480x640 becomes 240x320.
        int[] scaled = new int[240 * 320];
        for (int y = 0; y < 320; y++) {
            for (int x = 0; x < 240; x++) {
                // Takes every second pixel, so shown pixel (10,5) must equal source pixel (20,10);
                // alpha is masked because Phone.pixels drops it as well.
                scaled[y * 240 + x] = picture.getRGB(x * 2, y * 2) & 0xffffff;
            }
        }
        assertArrayEquals(scaled, Phone.pixels(shown));
        Phone.press("Ok");
        Phone.await("MainCanvas");
        // Ok returns to the canvas in state 5, and the canvas holds the very Image object the form
        // showed, not a copy.
        assertEquals(5, Phone.state());
        assertSame(shown, Phone.get(Phone.canvas(), "capturedImage"));
    }

    @Test
    public void aNonImageShowsItsErrorAndBackWalksUpToTheCanvas() throws Exception {
        Phone.menu("text.json");
        Phone.select("Browse");
        Phone.select("c/");
        Phone.select("pics/");
        Phone.select("notes.txt");
        Form form = (Form) Phone.await("Form");
        assertEquals("Image either too large to open or of unsupported format", ((StringItem) form.get(0)).getText());
        // Back from the error lands on the listing of c/, one level above pics/ where the file
        // was; the next Back reaches the roots, and Back at the roots returns to the canvas.
        Phone.press("Back");
        assertEquals("file:///c/", ((List) Phone.await("FileBrowser")).getTitle());
        Phone.press("Back");
        assertEquals("file:///", ((List) Phone.current()).getTitle());
        Phone.press("Back");
        Phone.await("MainCanvas");
    }

    @Test
    public void aRootThatCannotBeOpenedShowsItsErrorAndBackListsTheRoots() throws Exception {
        // Made beside c/, so the root listing shows it as gone/.
        File gone = new File(PICS.getParentFile().getParentFile(), "gone");
        gone.mkdirs();
        Phone.menu("text.json");
        Phone.select("Browse");
        Phone.await("FileBrowser");
        // Deleted only after the listing is read, so the entry is still offered but cannot be
        // opened.
        gone.delete();
        Phone.select("gone/");
        Phone.await("Form");
        // Back from this error goes to the list of roots, where c/ can be selected and opened as
        // usual.
        Phone.press("Back");
        Phone.select("c/");
        assertEquals("file:///c/", ((List) Phone.await("FileBrowser")).getTitle());
    }
}
