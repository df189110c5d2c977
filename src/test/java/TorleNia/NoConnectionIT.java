package TorleNia;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class NoConnectionIT {

    @Test
    public void withoutTheServerTheAlertRetriesAndExits() throws Exception {
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        Phone.proxy(port);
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
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        Phone.proxy(port);
        Phone.start();
        Phone.await("Alert");
        Phone.server = new stub.StubServer(port, new java.io.File("stubs/ads/text.json"),
                new java.io.File("stubs/profiles.properties"), new java.io.File("target/uploads"));
        Phone.server.start();
        Phone.press("Retry");
        Object ad = Phone.await("AdCanvas");
        Phone.await("the text ad", () -> Integer.valueOf(1).equals(Phone.get(ad, "screenMode")));
        Phone.press("Skip Ad");
        Phone.await("List");
    }
}
