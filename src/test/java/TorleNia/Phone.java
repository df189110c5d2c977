package TorleNia;

import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import stub.StubServer;

/**
 * Runs ImageEffect's suite (target/ImageEffect.jad) in MicroEmulator's Headless, as its user would,
 * with the stand-in server behind the HTTP proxy setting, and works its screens. The suite's classes
 * come from its own class loader, so their fields are read by name.
 */
final class Phone {
    static final File TARGET = new File("target");
    static StubServer server;
    /** Where the stand-in server stores uploads. */
    static File uploads;
    static MIDlet midlet;

    /**
     * Starts the stand-in server with the sample ad on the port (0: any) and points the HTTP proxy
     * setting at it.
     */
    static void serve(String ad, int port) throws IOException {
        uploads = new File(TARGET, "uploads-" + System.nanoTime());
        server = new StubServer(port, new File("stubs/ads", ad), new File("stubs/profiles.properties"), uploads);
        server.start();
        proxy(server.port());
    }

    static void serve(String ad) throws IOException {
        serve(ad, 0);
    }

    /** Points the HTTP proxy at a free port of this machine, where nothing listens, and returns it. */
    static int noServer() throws IOException {
        ServerSocket free = new ServerSocket(0);
        free.close();
        proxy(free.getLocalPort());
        return free.getLocalPort();
    }

    private static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Starts the stand-in server with the ad, then the suite, skips the start ad and waits for the menu. */
    static void menu(String ad) throws IOException {
        serve(ad);
        start();
        press("Skip Ad");
        await("List");
    }

    /** Starts the suite and waits until it shows its first screen. */
    static void start() {
        Headless.main(new String[] { "--device", "phone/device.xml", "--impl",
                "org.microemu.cldc.file.FileSystem", new File(TARGET, "ImageEffect.jad").getPath() });
        midlet = MIDletBridge.getCurrentMIDlet();
        await("a first screen", () -> current() != null);
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits until the current screen is of the class with this simple name, and returns it. */
    static Displayable await(String screen) {
        await(screen, () -> current() != null && current().getClass().getSimpleName().equals(screen));
        return current();
    }

    static void await(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    Displayable screen = current();
                    fail("timed out waiting for " + what + "; screen: " + screen
                            + (screen instanceof Alert ? " " + ((Alert) screen).getString() : ""));
                }
                Thread.sleep(50);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Gives the current screen the command with this label, as its soft key would, once it shows and
     * the screen listens for it.
     */
    static void press(String label) {
        await("command " + label, () -> command(label) != null
                && call(current(), Displayable.class, "getCommandListener") != null);
        Displayable screen = current();
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(command(label), screen);
    }

    private static Command command(String label) {
        Displayable screen = current();
        if (screen == null) {
            return null;
        }
        Vector commands = (Vector) call(screen, Displayable.class, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            if (command.getLabel().equals(label)) {
                return command;
            }
        }
        return null;
    }

    /** Selects the item with this text in the current list, once it shows. */
    static void select(String item) {
        await("item " + item, () -> index(item) >= 0);
        List list = (List) current();
        list.setSelectedIndex(index(item), true);
        Command select = (Command) get(list, "selCommand");
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(select, list);
    }

    private static int index(String item) {
        if (current() instanceof List) {
            List list = (List) current();
            for (int i = 0; i < list.size(); i++) {
                if (list.getString(i).equals(item)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** A field of one of the suite's objects. */
    static Object get(Object target, String name) {
        for (Class type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name + " in " + target.getClass());
    }

    /** A static field of one of the suite's classes. */
    static Object get(String className, String name) {
        try {
            Field field = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Object target, Class type, String name) {
        try {
            Method method = type.getDeclaredMethod(name);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The main canvas, once the menu has shown. */
    static Object canvas() {
        return get(midlet, "mainApplicationCanvas");
    }

    static int state() {
        return ((Integer) get("TorleNia.AppState", "state")).intValue();
    }

    /** Writes a picture whose every pixel differs from its neighbours', so that a shift shows. */
    static File picture(String name, int width, int height) throws IOException {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                picture.setRGB(x, y, x << 16 | y << 8 | (x + y) & 0xff);
            }
        }
        File file = new File(TARGET, name);
        file.getParentFile().mkdirs();
        ImageIO.write(picture, "png", file);
        return file;
    }

    /** The RGB of a whole image, without alpha. */
    static int[] pixels(Image image) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb(pixels);
    }

    /** The RGB of part of a picture, without alpha. */
    static int[] pixels(BufferedImage picture, int x, int y, int width, int height) {
        return rgb(picture.getRGB(x, y, width, height, null, 0, width));
    }

    private static int[] rgb(int[] pixels) {
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] &= 0xffffff;
        }
        return pixels;
    }
}
