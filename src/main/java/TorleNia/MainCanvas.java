/*
 * Runs the app's main screen as a loop on its own thread that, every 100 ms, reads the static
 * AppState fields set by the snapshot, browse, submit and upload threads, turns them into a fitted
 * frame, a status line and a set of soft keys, and repaints. commandAction moves the user between
 * the menu list, the camera viewfinder, the token box, the picture and the message screen. A share
 * runs in order: the token box's OK clears the uploader status and starts SubmitThread, which
 * calls onSubmitSuccess, which encodes frameImage as PNG and posts it on another thread.
 */
package TorleNia;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;

import unnamed.AdCanvas;
import unnamed.ServiceFactory;
import unnamed.SocialProfile;
import unnamed.TextLayout;

/**
 * The main screen. Its thread follows AppState, which the snapshot, browse, submit and upload parts
 * set: state 1 title, 3 camera viewfinder, 5 the picture with its share and like, 7 the menu, 10 a
 * message.
 */
public final class MainCanvas extends Canvas implements Runnable, CommandListener {

    /** Gives the social service that SubmitThread asks for the user. */
    static ServiceFactory factory = new ServiceFactory();

    private static final String UPLOAD_URL = "http://cloud.example/upload";
    /**
     * Like requests go here, with "?user=" and savedUserId added when savedUserId is known.
     */
    private static final String LIKE_URL = "http://cloud.example/like";
    /** How long the title shows before the menu, in milliseconds. */
    private static final long TITLE_TIME = 1500;

    private final MIDlet midlet;
    private final TextLayout layout;
    private final Command captureCommand = new Command("Capture", Command.SCREEN, 1);
    private final Command shareCommand = new Command("Share", Command.SCREEN, 1);
    private final Command likeCommand = new Command("Like", Command.SCREEN, 2);
    private final Command menuCommand = new Command("Menu", Command.BACK, 1);
    private final Command backCommand = new Command("Back", Command.BACK, 1);
    private final Command okCommand = new Command("OK", Command.OK, 1);
    /**
     * Rebuilt on each Share, so commandAction tells the token box's events apart by comparing
     * against this field.
     */
    private TextBox tokenBox;
    /** The state and share status that the commands shown were chosen for. */
    private int commandsShown = -1;

    List menuScreen;
    Image capturedImage;
    Image likeIcon;
    Player player;
    VideoControl videoControl;
    /**
     * Cleared by Exit, which stops the loop in run; choosing Camera or Browse from the menu starts
     * a new thread when it is false.
     */
    boolean running = true;
    /** The status of the last share, as shown under the picture. */
    String resultText;
    Stopwatch cameraTimer = new Stopwatch();
    Stopwatch resumeTimer = new Stopwatch();
    /**
     * Made on the first picture in run; it rebuilds its frame only when capturedImage is a
     * different object, so calling fit every tick costs little.
     */
    Cropper cropper;
    Uploader uploader;
    /**
     * The screen-sized frame that paint draws at the top left and that Uploader encodes.
     */
    Image frameImage;
    byte[] snapshotCache;
    Object previewState;
    Object captureCallback;
    int[] pixelBuffer;

    String baseUrl = "http://cloud.example/social/me?{token}&accessToken={token}";
    String tokenKey = "{token}";
    String requestParams = "fields=id,name";
    String tokenValue;
    String intermediateUrl;
    String resolvedUrl;
    String savedUrl;
    SocialProfile serverResponse;
    String savedUserId;

    public MainCanvas(MIDlet midlet) {
        this.midlet = midlet;
        new LevelLockStore();
        // The widths from fontData drive the word wrapping done by drawWrapped.
        layout = new TextLayout(fontData(Font.getDefaultFont()), "", true);
        // commandAction acts on the selected index (0 Camera, 1 Browse, 2 Exit), so reordering
        // these items needs the matching change there.
        menuScreen = new List("ImageEffect", List.IMPLICIT, new String[] { "Camera", "Browse", "Exit" }, null);
        menuScreen.setCommandListener(this);
        try {
            // If the icon cannot be read, likeIcon stays null and paint skips it.
            likeIcon = Image.createImage("/like.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        setCommandListener(this);
    }

    /**
     * The metrics of font as FontData reads them: the default width, then the widths of the
     * characters from the space to 255.
     */
    private static byte[] fontData(Font font) {
        // One default width, then one byte for each character from 32 to 255: 1 + 256 - 32 = 225
        // bytes; for example 'A' (65) goes at 1 + 65 - 32 = 34.
        byte[] data = new byte[1 + 256 - ' '];
        // Widths above 127 wrap when cast to byte; FontData reads them back with & 0xff, so widths
        // up to 255 survive.
        data[0] = (byte) font.charWidth('M');
        for (int c = ' '; c < 256; c++) {
            data[1 + c - ' '] = (byte) font.charWidth((char) c);
        }
        return data;
    }

    public void run() {
        while (running) {
            // The title stays up until resumeTimer reaches 1500 ms since it was made or last
            // reset; showMenu leaves state 1, so this fires once for each stay on the title.
            if (AppState.state == 1 && resumeTimer.elapsed() >= TITLE_TIME) {
                showMenu();
            }
            if (AppState.state == 5 && capturedImage != null) {
                if (cropper == null) {
                    cropper = new Cropper();
                }
                frameImage = cropper.fit(capturedImage);
            }
            // The flag is cleared before the message is set, so each lost response moves to the
            // message screen once.
            if (AppState.noResponse) {
                AppState.noResponse = false;
                AppState.message = "No response from the server";
                AppState.state = 10;
            }
            // uploading wins over failed, and failed over finished; for example finished and
            // hasText with the other two false gives "Uploaded, liked", and all four false gives
            // null, which paint skips.
            resultText = AppState.uploading ? "Uploading..." : AppState.failed ? "Upload failed"
                    : AppState.finished ? (AppState.hasText ? "Uploaded, liked" : "Upload finished") : null;
            updateCommands();
            repaint();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void updateCommands() {
        // state * 4 leaves the two low bits for finished (2) and hasText (1), so each combination
        // gets its own key; state 5, finished, no text gives 22.
        int shown = AppState.state * 4 + (AppState.finished ? 2 : 0) + (AppState.hasText ? 1 : 0);
        if (shown == commandsShown) {
            return;
        }
        commandsShown = shown;
        // All five are removed before the state's set is added; removing a command the canvas does
        // not hold has no effect in MIDP.
        removeCommand(captureCommand);
        removeCommand(shareCommand);
        removeCommand(likeCommand);
        removeCommand(menuCommand);
        removeCommand(backCommand);
        if (AppState.state == 3) {
            addCommand(captureCommand);
            addCommand(backCommand);
        } else if (AppState.state == 5) {
            addCommand(shareCommand);
            // Like is offered only after a finished upload while hasText is false, the status that
            // reads "Upload finished".
            if (AppState.finished && !AppState.hasText) {
                addCommand(likeCommand);
            }
            addCommand(menuCommand);
        } else if (AppState.state == 7) {
            addCommand(menuCommand);
        } else if (AppState.state == 10) {
            addCommand(backCommand);
        }
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        g.setColor(0);
        int state = AppState.state;
        if (state == 3) {
            // Only an outline and a hint are drawn here; in USE_DIRECT_VIDEO mode the VideoControl
            // draws the video over this canvas.
            g.drawRect(4, 4, width - 9, height - 9);
            layout.drawWrapped(g, "Camera: press Capture", 8, width - 8, height, height / 2, Graphics.HCENTER);
        } else if (state == 5) {
            if (frameImage != null) {
                g.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            // Text starts three font lines above the bottom; drawWrapped returns the y under its
            // last line, so the user line follows the status, and lines reaching past height are
            // dropped.
            int y = height - 3 * Font.getDefaultFont().getHeight();
            if (resultText != null) {
                y = layout.drawWrapped(g, resultText, 4, width - 4, height, y, Graphics.LEFT);
            }
            if (savedUserId != null) {
                layout.drawWrapped(g, "User: " + savedUserId, 4, width - 4, height, y, Graphics.LEFT);
            }
            if (AppState.finished && likeIcon != null) {
                g.drawImage(likeIcon, width - 4, height - 4, Graphics.BOTTOM | Graphics.RIGHT);
            }
        } else if (state == 10) {
            layout.drawWrapped(g, AppState.message, 4, width - 4, height, 4, Graphics.LEFT);
        } else {
            // Covers the title, the menu state and any state not handled above.
            layout.drawWrapped(g, "ImageEffect", 0, width, height, height / 2, Graphics.HCENTER);
        }
    }

    public void commandAction(Command c, Displayable d) {
        // menuScreen is an IMPLICIT list, so choosing an item arrives here with d set to the list,
        // and only the selected index matters.
        if (d == menuScreen) {
            int item = menuScreen.getSelectedIndex();
            if (item == 2) {
                running = false;
                midlet.notifyDestroyed();
                return;
            }
            if (!running) {
                running = true;
                new Thread(this).start();
            }
            if (item == 0) {
                openCamera();
            } else {
                new FileBrowser(midlet, this);
            }
        } else if (d == tokenBox) {
            // Back on the token box also reaches here and just returns to the canvas without
            // submitting.
            if (c == okCommand) {
                tokenValue = tokenBox.getString();
                // The old status is cleared before SubmitThread starts, so the result line does
                // not show the last share's outcome.
                uploader().reset();
                new SubmitThread(this).start();
            }
            Display.getDisplay(midlet).setCurrent(this);
        } else if (c == captureCommand) {
            // The uploader does not exist before the first share; when it does, its reset clears
            // the last share's status for the new picture.
            if (uploader != null) {
                uploader.reset();
            }
            new SnapshotThread(this).start();
        } else if (c == shareCommand) {
            tokenBox = new TextBox("Access token", "", 64, TextField.ANY);
            tokenBox.addCommand(okCommand);
            tokenBox.addCommand(backCommand);
            tokenBox.setCommandListener(this);
            Display.getDisplay(midlet).setCurrent(tokenBox);
        } else if (c == likeCommand) {
            HttpFetcher fetcher = new HttpFetcher(savedUserId == null ? LIKE_URL : LIKE_URL + "?user=" + savedUserId, true);
            fetcher.mode = 1;
            new Thread(fetcher).start();
        } else if (c == menuCommand && AppState.state == 5 && AppState.finished) {
            Hashtable values = new Hashtable();
            values.put("zoneId", "YOUR_ZONE_ID");
            values.put("showAt", "mid");
            new AdCanvas(midlet, values);
        } else if (c == menuCommand || c == backCommand) {
            if (player != null) {
                // Closing the player gives up the camera; the nulled fields make openCamera start
                // afresh next time.
                player.close();
                player = null;
                videoControl = null;
            }
            showMenu();
        }
    }

    private void openCamera() {
        try {
            player = Manager.createPlayer("capture://video");
            player.realize();
            videoControl = (VideoControl) player.getControl("javax.microedition.media.control.VideoControl");
            // If getControl returns null, the NullPointerException here is caught below, like any
            // other camera failure, and becomes the message screen.
            videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
            videoControl.setVisible(true);
            player.start();
            cameraTimer.reset();
            // The viewfinder state is set only after the player has started.
            AppState.state = 3;
        } catch (Exception e) {
            player = null;
            videoControl = null;
            AppState.message = "Camera unavailable: " + e;
            AppState.state = 10;
        }
        // Reached on both paths, as the message screen is also drawn by this canvas.
        Display.getDisplay(midlet).setCurrent(this);
    }

    private void showMenu() {
        AppState.state = 7;
        Display.getDisplay(midlet).setCurrent(menuScreen);
    }

    private Uploader uploader() {
        if (uploader == null) {
            uploader = new Uploader();
        }
        return uploader;
    }

    /**
     * Called by SubmitThread once the user is looked up: the uploader encodes and posts the frame.
     */
    void onSubmitSuccess() {
        try {
            // An IOException comes from the PNG encoding before any poster thread starts, so the
            // flags are set here and run shows "Upload failed".
            uploader().upload(this, UPLOAD_URL);
        } catch (IOException e) {
            AppState.uploading = false;
            AppState.failed = true;
        }
    }
}
