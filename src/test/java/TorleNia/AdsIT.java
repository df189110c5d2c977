/*
 * Tests the app's ads end to end in an emulator: each test has Phone serve an ad file, start the
 * MIDlet and wait for the AdCanvas, then works the ad through its screens and commands, reads the
 * canvas's fields by name, and finishes by skipping the ad and checking that the menu state is
 * reached. Host messages are gathered in messages so that opened URLs can be checked.
 */
package TorleNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class AdsIT {
    /** What the host was asked to show, platformRequest's URLs among them. */
    static final Vector messages = new Vector();

    @BeforeClass
    public static void listen() {
        // Registered once for the class and never cleared, so checks look for text anywhere among
        // the messages seen so far.
        Message.addListener((level, title, text, throwable) -> messages.addElement(text));
    }

    static Object startAd(String ad) throws Exception {
        Phone.serve(ad);
        Phone.start();
        return Phone.await("AdCanvas");
    }

    static void skipToMenu() {
        Phone.await("AdCanvas");
        Phone.press("Skip Ad");
        Phone.await("List");
        // 7 is the menu state that MainCanvas sets in showMenu.
        assertEquals(7, Phone.state());
    }

    /** Taps the ad's text, which opens its action list. */
    static void openActions(Object ad) {
        // Waits until the text has been laid out and no notification is pending, so the tap lands
        // on drawn text; the +1 puts it just inside the ad's top-left corner.
        Phone.await("the drawn text", () -> ((Integer) Phone.get(ad, "adWidth")).intValue() > 0);
        Phone.await("the ad's notifications", () -> Boolean.FALSE.equals(Phone.get(ad, "notifyPending")));
        int x = ((Integer) Phone.get(ad, "adX")).intValue() + 1;
        int y = ((Integer) Phone.get(ad, "adY")).intValue() + 1;
        MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess().pointerPressed(x, y);
        Phone.await("List");
    }

    static Alert alert(String title) {
        // Polled, because the alert appears only after the server's reply arrives.
        Phone.await("alert " + title, () -> Phone.current() instanceof Alert && ((Alert) Phone.current()).getTitle().equals(title));
        return (Alert) Phone.current();
    }

    @Test
    public void textAd() throws Exception {
        Object ad = startAd("text.json");
        Phone.await("the text", () -> Integer.valueOf(1).equals(Phone.get(ad, "screenMode")));
        String[] lines = (String[]) Phone.get(ad, "textLines");
        assertTrue(lines[0].startsWith("ImageEffect Pro"));
        skipToMenu();
    }

    @Test
    public void imageAd() throws Exception {
        Object ad = startAd("image.json");
        Phone.await("the image", () -> Boolean.TRUE.equals(Phone.get(ad, "imageReady")));
        assertEquals(200, ((Image) Phone.get(ad, "adImage")).getWidth());
        skipToMenu();
    }

    @Test
    public void anAdAndItsImageSentWithoutTheirLengthsShow() throws Exception {
        Phone.serve("image.json");
        // The server sends the ad and its image without their lengths, so both have to be read to
        // the end of the stream.
        Phone.server.sendLengths = false;
        Phone.start();
        Object ad = Phone.await("AdCanvas");
        Phone.await("the image", () -> Boolean.TRUE.equals(Phone.get(ad, "imageReady")));
        skipToMenu();
    }

    @Test
    public void videoAdPausesWhenHiddenAndPlaysToItsEnd() throws Exception {
        Object ad = startAd("video.json");
        Phone.await("the video", () -> Boolean.TRUE.equals(Phone.get(ad, "videoPlaying")));
        // The phone hides the canvas while it stays current, as an incoming call does
        Phone.call(ad, ad.getClass(), "hideNotify");
        // After hideNotify the player must be stopped but not closed, so that Resume can play it
        // again.
        assertEquals(Player.PREFETCHED, ((Player) Phone.get(ad, "player")).getState());
        Phone.press("Resume");
        Phone.await("the end of the video", () -> ((Long) Phone.get(ad, "videoEndTime")).longValue() != 0);
        skipToMenu();
    }

    @Test
    public void formAdWantsItsRequiredFieldThenSendsIt() throws Exception {
        Object ad = startAd("form.json");
        openActions(ad);
        Phone.select("Sign up");
        Form form = (Form) Phone.await("Form");
        Phone.press("Submit");
        // With the required name empty, Submit gives an error alert and the form is shown again.
        assertEquals("Please enter your name", alert("Error").getString());
        Phone.press("OK");
        Phone.await("Form");
        ((TextField) form.get(0)).setString("Bob");
        Phone.press("Submit");
        assertEquals("Received Name:Bob|Email:|Interest:Filters", alert("Info").getString());
        Phone.press("OK");
        Phone.select("Sign up");
        ((TextField) ((Form) Phone.await("Form")).get(0)).setString("Bob & Ann=1");
        Phone.press("Submit");
        assertEquals("Received Name:Bob & Ann=1|Email:|Interest:Filters", alert("Info").getString());
        Phone.press("OK");
        Phone.await("List");
        // Cancel leaves the action list and returns to the ad.
        Phone.press("Cancel");
        skipToMenu();
    }

    @Test
    public void actionListPingsOpensCallsAndTexts() throws Exception {
        Object ad = startAd("text.json");
        openActions(ad);
        Phone.select("Tell me more");
        assertEquals("Received /ping/more", alert("Info").getString());
        Phone.press("OK");
        Phone.select("Visit site");
        Phone.await("the site", () -> messages.toString().contains("URL: http://www.ads.example/pro"));
        // Its plain notification is sent without the ping's answer alert
        Phone.await("the site's notification", () -> Boolean.FALSE.equals(Phone.get(ad, "notifyPending")));
        Phone.select("Call us");
        Phone.await("the call", () -> messages.toString().contains("URL: tel:5550100"));
        Phone.select("Send SMS");
        // The emulator's SMS connection records each sent message in SENT, as number and text.
        assertEquals("5550100: PRO INFO", org.microemu.cldc.sms.Connection.SENT.lastElement());
        Phone.press("Cancel");
        skipToMenu();
    }
}
