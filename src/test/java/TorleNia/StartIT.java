/*
 * Starts the suite against the server, waits for the text ad, skips it, checks the menu title and
 * state 7, and exits from the menu.
 */
package TorleNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartIT {

    @Test
    public void startAdThenSkipShowsTheMenuAndExitEnds() throws Exception {
        Phone.serve("text.json");
        Phone.start();
        Object ad = Phone.await("AdCanvas");
        // Waits until the ad canvas reports screenMode 1 before skipping, so the skip acts on the
        // shown ad.
        Phone.await("the text ad", () -> Integer.valueOf(1).equals(Phone.get(ad, "screenMode")));
        Phone.press("Skip Ad");
        List menu = (List) Phone.await("List");
        assertEquals("ImageEffect", menu.getTitle());
        assertEquals(7, Phone.state());
        Phone.select("Exit");
        // The suite has ended once the bridge no longer reports this MIDlet as current.
        Phone.await("the suite to end", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
