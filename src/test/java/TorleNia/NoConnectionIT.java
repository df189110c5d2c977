package TorleNia;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class NoConnectionIT {

    @Test
    public void withoutTheServerTheAlertRetriesAndExits() throws Exception {
        Phone.noServer();
        Phone.start();
        Alert alert = connectionAlert();
        assertEquals("Data connection unavailable", alert.getString());
        Phone.press("Retry");
        Phone.await("the retry", () -> Phone.current() != alert);
        connectionAlert();
        Phone.press("Exit");
        Phone.await("the suite to end", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
    }

    @Test
    public void retryReachesTheAdOnceTheServerIsBack() throws Exception {
        int port = Phone.noServer();
        Phone.start();
        connectionAlert();
        Phone.serve("text.json", port);
        Phone.press("Retry");
        Phone.await("AdCanvas");
        Phone.press("Skip Ad");
        Phone.await("List");
    }

    /**
     * Waits for the alert, and until the ad canvas behind it has marked it shown, which it does just
     * after showing it: a soft key pressed before that is not taken.
     */
    private static Alert connectionAlert() {
        Alert alert = (Alert) Phone.await("Alert");
        Object ad = Phone.call(alert, Displayable.class, "getCommandListener");
        Phone.await("the alert marked shown", () -> (Boolean) Phone.get(ad, "connectionAlertShown"));
        return alert;
    }
}
