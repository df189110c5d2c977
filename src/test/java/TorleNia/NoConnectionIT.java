package TorleNia;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class NoConnectionIT {

    @Test
    public void withoutTheServerTheAlertRetriesAndExits() throws Exception {
        Phone.noServer();
        Phone.start();
        Alert alert = (Alert) Phone.await("Alert");
        assertEquals("Data connection unavailable", alert.getString());
        Phone.press("Retry");
        Phone.await("the retry", () -> Phone.current() != alert);
        Phone.await("Alert");
        Phone.press("Exit");
        Phone.await("the suite to end", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
    }

    @Test
    public void retryReachesTheAdOnceTheServerIsBack() throws Exception {
        int port = Phone.noServer();
        Phone.start();
        Phone.await("Alert");
        Phone.serve("text.json", port);
        Phone.press("Retry");
        Phone.await("AdCanvas");
        Phone.press("Skip Ad");
        Phone.await("List");
    }
}
