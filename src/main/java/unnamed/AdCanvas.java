/*
 * Shows one full-screen advertisement for a MIDlet at application start, mid point or exit, as
 * chosen by the showAt configuration value. The constructor first checks a record-store launch
 * counter, then either loads a bundled static ad or builds a request URL of device parameters and
 * starts two threads over the same run method. The worker thread does all network and media
 * loading; the UI thread repaints, times the display and hands control back to the host
 * application. Responses are parsed into tables of styles, renders, actions, menus and advs, and
 * advs[0] picks the first render or action. The two threads coordinate through boolean request
 * flags, and failure paths go through finish.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * A Canvas that is also the Runnable body of both threads, the command listener for its own canvas
 * and for the forms, lists and alerts it creates, and the listener that learns when a video
 * reaches its end.
 */
public final class AdCanvas extends Canvas implements Runnable, CommandListener, PlayerListener {
    /**
     * Maps each notification URL to "false" while it waits to be sent and to "true" once the
     * worker has tried it. queueNotify collapses a second request for a URL that is still waiting,
     * but a URL already marked "true" can be queued again.
     */
    private Hashtable pendingNotifications = new Hashtable();
    /**
     * Set after URLs are queued. The worker's next pass sends every waiting entry and then clears
     * this flag together with the payload and show-response settings.
     */
    private boolean notifyPending = false;
    /**
     * Form text sent as the data field to every URL in the current batch; null means the
     * notification requests carry no body.
     */
    private String notifyPayload;
    /**
     * When true, the worker shows the body of a 200 response in an information alert.
     */
    private boolean notifyShowResponse;
    /**
     * Record store of saved response headers, reopened on each request by applyServerParams and
     * saveServerParams.
     */
    private RecordStore paramStore;
    /**
     * Tables built by parseAd from the ad response. Renders, actions and menu entries refer to
     * each other and to styles by integer index, and advs[0] is the only adv entry the rest of the
     * class reads.
     */
    private Hashtable[] styles;
    private Hashtable[] renders;
    private Hashtable[] actions;
    /**
     * One array of entries per menu; each entry holds either an action index or a render index.
     */
    private Hashtable[][] menus;
    private Hashtable[] advs;
    private Font textFont;
    private Image adImage;
    private String userAgent = "";
    private Player player = null;
    /**
     * Raw ad responses keyed by zone id. The table is static, so entries fetched for other zones
     * survive into later instances until finish or clearCache removes them.
     */
    private static Hashtable adCache = new Hashtable();
    private MIDlet midlet;
    private Form form;
    private List actionList;
    private Hashtable config = new Hashtable();
    private Alert infoAlert;
    private Thread uiThread;
    private Thread workerThread;
    private Command actionCommand;
    private Command skipCommand;
    private Command resumeCommand;
    private Command cancelCommand;
    private Font loadingFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_MEDIUM);
    private Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Static copy of the Graphics last passed to paint, which the drawing helpers use instead of
     * taking a parameter.
     */
    private static Graphics graphics;
    /**
     * Shared frame counter: drawLoading cycles it through 0 to 4, and drawHeader cycles it through
     * 0 to 2 for its click animation.
     */
    private byte animFrame;
    private int currentAction;
    private int currentRender = 0;
    /**
     * Seconds a request may run before paint offers a Cancel command or, when viewing is
     * mandatory, the connection handling. The timeout configuration value overrides it.
     */
    private int timeoutSeconds = 20;
    /**
     * Seconds the Cancel command stays up before the UI thread ends the ad on its own; -1 turns
     * this off.
     */
    private int proceedSeconds = -1;
    private int fontSize;
    private int fontFace;
    private int fontStyle;
    private int textConstraints;
    private int dateMode;
    private int choiceType;
    /**
     * Selects what paint draws: 1 a text ad, 2 video, 3 an image, 4 the loading message.
     */
    private int screenMode;
    private int imageBackground;
    /**
     * Display durations in seconds for each ad type, copied from the adv's display-duration; -1
     * means the ad never times out on its own.
     */
    private int videoDuration = -1;
    private int textDuration = -1;
    private int imageDuration = -1;
    private int textForeground;
    private int textHighlight;
    private int textBackground;
    private int videoBackground;
    private static int screenWidth;
    private static int screenHeight;
    private long frameStart;
    private long frameEnd;
    private long frameTime;
    /**
     * Time the current request connection was opened; zero means no request is being timed.
     */
    private long requestStartTime = 0L;
    /**
     * Time the Cancel command appeared, counted against proceedSeconds by the UI thread.
     */
    private long cancelShownTime = 0L;
    /**
     * Start times for the video, image and text display timers; zero means that timer has not
     * started.
     */
    private long videoEndTime;
    private long imageShownTime;
    private long textShownTime;
    private boolean cancelShown = false;
    /**
     * Requests from the UI and parsing code to the worker thread; the worker clears each one after
     * doing the work.
     */
    private boolean fetchRequested = false;
    private boolean imageLoadRequested = false;
    private boolean videoLoadRequested = false;
    private boolean timeoutActionDone = false;
    private boolean[] actionNotified;
    /**
     * Per-entry flags, so that notify-once URLs of actions, renders and advs go out once per
     * parsed ad.
     */
    private boolean[] renderNotified;
    private boolean[] advNotified;
    /**
     * Static flag set by finish when an ad shown at start ends without user action. The UI thread
     * sees it and starts the host application, and the network code stops early on it.
     */
    private static boolean finishAtStart = false;
    /**
     * Set by finish for an ad shown mid-application; the UI thread then resumes the host
     * application.
     */
    private boolean finishAtMid = false;
    /**
     * Keeps both threads looping; cleared when control goes back to the host application.
     */
    private boolean running = false;
    /**
     * Set once the video has been stopped just before its end, so the near-end check in run does
     * not stop it again.
     */
    private boolean videoStoppedNearEnd = false;
    private boolean timeoutHandled = false;
    private boolean videoEnded = false;
    /**
     * Set when the text, image or video display duration runs out; the UI thread then sends
     * timeout notifications and skips the ad once.
     */
    private boolean displayExpired = false;
    private boolean videoPlaying = false;
    private boolean imageReady = false;
    private boolean errorShown = false;
    /**
     * Asks the next drawImage or startVideo pass to rebuild the soft keys once the media is ready.
     */
    private boolean commandsPending;
    private boolean connectionAlertShown = false;
    /**
     * Context header value from the last successful response. It is static so that later instances
     * send it back.
     */
    private static String serverContext;
    private boolean showAtEnd;
    /**
     * The showAt value copied at construction; most later checks read the configuration's copy
     * instead.
     */
    private String showAt = "";
    private String[] cachedZones;
    /**
     * Request URL built by startRequest and appendDeviceParams; fetchAd turns its query into the
     * POST body.
     */
    private String requestUrl = "";
    private String smsDetail = "";
    private String videoUrl;
    private String imageUrl = "";
    private String videoParams = "";
    private String adText;
    private String[] textLines;
    private String loadingText = "Fetching Data";
    private String adLabel = "Advt";
    private String adTitle = "";
    private String cancelLabel = "Cancel";
    private String retryLabel = "Retry";
    private String exitLabel = "Exit";
    private String helpLabel = "Help";
    private String skipLabel = "Skip Ad";
    private String exitAdLabel = "Exit";
    private String submitLabel = "Submit";
    private String closeLabel = "Close";
    private String selectLabel = "Select";
    private String listCancelLabel = "Cancel";
    private String resumeLabel = "Resume";
    private String replayLabel = "Replay";
    /**
     * Device values read from system properties, cached statically so later requests reuse them
     * without another property lookup.
     */
    private static String imei;
    private static String cellId;
    private static String mnc;
    private static String mcc;
    private static String lac;
    private String phoneDate;
    private String phoneTime;
    /**
     * Drawn by drawHeader while a tap is being handled.
     */
    private boolean showClickAnimation;
    /**
     * Bounds of the drawn ad, used by pointerPressed to decide whether a tap hit it.
     */
    private int adX;
    private int adY;
    private int adWidth;
    private int adHeight;
    /**
     * Click handling state: a tap sets clickPending and a soft key sets commandPending. The UI
     * thread holds clickLocked until 10 s or 1 s, respectively, have passed since clickTime.
     */
    private boolean clickPending;
    private boolean commandPending;
    private boolean clickLocked;
    private int lastWidth;
    private int lastHeight;
    private long clickTime;
    /**
     * True once a downloaded, not static, ad has been shown; the static fallback uses it to tell a
     * failed fetch from a served one.
     */
    private boolean adReceived = false;
    private boolean adLoaded = false;
    private boolean geoData = false;
    private boolean touchScreen = false;
    /**
     * Lookup table used by encodeImei; the position of a character in it, not its value, drives
     * the encoding.
     */
    private char[] digitMap = {'9', '5', '2', '4', '3', '8', '7', '6', '1', '0'};
    /**
     * Labels of the first and second menu entries when the key shows entries one at a time;
     * handleKey matches command labels against them.
     */
    private String firstActionLabel = "";
    private boolean firstActionDone = false;
    private String secondActionLabel = "";
    /**
     * Action label drawn on screen instead of a soft key on touch screens showing an image or text
     * ad; null when no such label is shown.
     */
    private String touchLabel;
    /**
     * Bounds of the touch label box, which pointerPressed also treats as the ad.
     */
    private int labelX;
    private int labelY;
    private int labelWidth;
    private int labelHeight;
    /**
     * Worker request to load the bundled static ad template.
     */
    private boolean staticAdRequested = false;
    /**
     * True while the static ad is on screen. It changes how images, video and font sizes are
     * loaded and how the skip command behaves.
     */
    private boolean staticAdShown = false;
    /**
     * Asks the worker to send the current render's notify URLs.
     */
    private boolean renderNotifyPending = false;
    /**
     * Set once setupCommands has built an action command; taps and click locks only apply while it
     * is set.
     */
    private boolean hasActionCommand = false;
    /**
     * Mark an image or text render, for which touch screens show the action as an on-screen label.
     */
    private boolean imageAd = false;
    private boolean textAd = false;
    /**
     * Demo mode: no notifications are queued, device parameters are left out, and the static ad
     * appears after a random delay.
     */
    private boolean staticDemo = false;
    private Random random;
    /**
     * Set when the user agent names the vendor checked in startRequest. Only such devices read the
     * network-info switch from a settings store before device parameters are appended.
     */
    private boolean nokiaDevice = false;
    /**
     * Static switch for sending network codes and cell data, read from record 1 of the settings
     * store.
     */
    private static boolean networkInfoEnabled = false;
    /**
     * Asks the worker to append device parameters; used when startRequest had to read the settings
     * store first.
     */
    private boolean paramsRequested = false;
    /**
     * Maps each row of the action list to its menu item index, with -1 for the replay row.
     */
    private int[] listIndexes;
    private RecordStore settingsStore = null;
    /**
     * Name of the record store used by the settings helpers; checkSkip and startRequest each point
     * it at a different store.
     */
    private static String settingsStoreName = "";

    /**
     * Downloads the ad for one zone into adCache. The query string of url is sent as a
     * form-encoded POST body to a URL whose query is replaced by the cache key. The method returns
     * true at once if the key is already cached, and it follows redirects through the location
     * header until a final status arrives. It returns true only when a 200 body was read and
     * cached. Any exception, and any close failure in the finally block, makes it return false.
     */
    private boolean fetchAd(String url, String cacheKey) {
        // For a url ending in adapi.php?ua=x&zoneid=7 and the key 7, the request goes to
        // adapi.php?7 and the body is ua=x&zoneid=7. The url must contain a question mark.
        String baseUrl = url.substring(0, url.indexOf("?")) + "?" + cacheKey;
        String postData = url.substring(url.indexOf("?") + 1);
        String currentUrl = baseUrl.trim();
        if (adCache.containsKey(cacheKey)) {
            return true;
        }
        HttpConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        boolean success = false;
        // Cleared so the timer starts at the first connection of this call rather than at an
        // earlier request.
        requestStartTime = 0L;
        try {
            while (true) {
                connection = (HttpConnection) Connector.open(currentUrl, Connector.READ_WRITE);
                // Only the first hop starts the timer, so redirects count against the same
                // timeout.
                if (requestStartTime == 0L) {
                    requestStartTime = System.currentTimeMillis();
                }
                // Stored headers from earlier responses are replayed on every hop, including
                // redirects.
                applyServerParams(connection);
                if (serverContext != null && serverContext.trim().length() != 0) {
                    connection.setRequestProperty("X-VSERV-CONTEXT", serverContext);
                }
                if (userAgent != null && userAgent.trim().length() != 0) {
                    connection.setRequestProperty("User-Agent", userAgent);
                }
                // urlEncode leaves = and & alone, so the pairs stay separable, while spaces,
                // slashes, colons, hyphens and angle brackets in the values are escaped.
                String body = "" + urlEncode(postData);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The content length counts bytes in the platform default encoding, the same
                // encoding getBytes uses for the body written just below.
                connection.setRequestProperty("Content-length", "" + body.getBytes().length);
                out = connection.openOutputStream();
                out.write(body.getBytes());
                int responseCode = connection.getResponseCode();
                // Any status other than the three redirect codes ends the loop. Only 200 stores
                // data; other codes leave success false.
                if (responseCode != HttpConnection.HTTP_TEMP_REDIRECT && responseCode != HttpConnection.HTTP_MOVED_TEMP
                        && responseCode != HttpConnection.HTTP_MOVED_PERM) {
                    if (responseCode == HttpConnection.HTTP_OK) {
                        // A response shows the connection works, so the Cancel command and the
                        // timer are withdrawn.
                        removeCommand(cancelCommand);
                        requestStartTime = 0L;
                        cancelShown = false;
                        // If the ad was already abandoned at start, the body is not read and the
                        // call returns false.
                        if (finishAtStart) {
                            break;
                        }
                        // Headers are saved before the body is read, so the next request replays
                        // them.
                        saveServerParams(connection);
                        if (connection.getHeaderField("X-VSERV-CONTEXT") != null) {
                            serverContext = connection.getHeaderField("X-VSERV-CONTEXT");
                        }
                        in = connection.openInputStream();
                        // getLength gives -1 when the length is unknown, which readBody treats as
                        // read-to-end.
                        int length = (int) connection.getLength();
                        byte[] data;
                        if (length != 0) {
                            data = readBody(in, length);
                        } else {
                            // A zero-length body is cached as one zero byte; showAd trims that to
                            // an empty string and ends the ad.
                            data = new byte[1];
                        }
                        // The body is cached under the zone key; requestAds reads it back from the
                        // cache rather than from a return value.
                        adCache.put(cacheKey, data);
                        success = true;
                    }
                    break;
                }
                // A redirect replaces the URL with the location header; the old connection is
                // closed and the loop reconnects.
                currentUrl = connection.getHeaderField("location");
                connection.close();
            }
        } catch (Exception e) {
            success = false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
                if (connection != null) {
                    connection.close();
                }
                System.gc();
            } catch (Exception e) {
                return false;
            }
        }
        return success;
    }

    // Reads the announced number of bytes, or up to the end of the stream where the length is unknown
    // (-1), growing the buffer only as data actually arrives
    private static byte[] readBody(InputStream in, int length) throws IOException {
        // For length 10000, the buffer is 4096 bytes and the loop reads 4096, 4096 and then 1808.
        // For -1, it reads until read returns -1.
        int remaining = length < 0 ? Integer.MAX_VALUE : length;
        int chunkSize = Math.min(remaining, 4096);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        while (remaining > 0) {
            int count = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (count < 0) {
                if (length < 0) {
                    break;
                }
                // A known length that ends short is an error rather than a truncated result.
                throw new IOException("Unexpected end of stream");
            }
            buffer.write(chunk, 0, count);
            remaining -= count;
        }
        return buffer.toByteArray();
    }

    /**
     * Turns raw ad bytes into the ad on screen. It records in the settings store that an ad
     * loaded, parses the text into the tables, clears the per-entry notify-once flags, and sends
     * the adv's notifications. It then starts advs[0]'s render or runs its action. The worker
     * calls it for both fetched and static ads.
     */
    private void showAd(byte[] data) {
        String text = new String(data);
        // Blank or whitespace-only data means no ad, so the ad session ends through finish.
        if (text.trim().length() == 0) {
            finish(false);
            return;
        }
        try {
            adLoaded = true;
            openSettings();
            // Writes 1 into record 1 of whatever store settingsStoreName names at this moment.
            // When startRequest has pointed it at the settings store, this is the value that later
            // turns networkInfoEnabled on; otherwise it lands in the launch-counter store read by
            // shouldSkipAd.
            setSetting("1", 1);
            closeSettings();
        } catch (Exception e) {
        }
        // Static ads do not count as received, so the on-failure static fallback still applies.
        if (!staticAdShown) {
            adReceived = true;
        }
        parseAd(text);
        if (actions != null && actions.length > 0) {
            // Fresh false flags for each entry mean notify-once URLs fire again for each newly
            // parsed ad.
            actionNotified = new boolean[actions.length];
            for (int i = 0; i < actionNotified.length; i++) {
                actionNotified[i] = false;
            }
        }
        if (renders != null && renders.length > 0) {
            renderNotified = new boolean[renders.length];
            for (int i = 0; i < renderNotified.length; i++) {
                renderNotified[i] = false;
            }
        }
        if (advs != null && advs.length > 0) {
            advNotified = new boolean[advs.length];
            for (int i = 0; i < advNotified.length; i++) {
                advNotified[i] = false;
            }
        }
        // The adv's notify-once URLs go out only the first time; its plain notify URLs go out on
        // every call.
        if (advs != null && advs[0].containsKey("notify-once") && !advNotified[0]) {
            sendNotifyOnce(advs[0]);
            advNotified[0] = true;
        }
        if (advs != null && advs[0].containsKey("notify")) {
            sendNotify(advs[0]);
        }
        // A render index takes priority over an action. After an action, the session ends at once
        // through finish(false).
        if (advs[0].containsKey("render")) {
            render(((Integer) advs[0].get("render")).intValue());
            return;
        }
        if (advs[0].containsKey("action")) {
            performAction(((Integer) advs[0].get("action")).intValue());
            finish(false);
        }
    }

    /**
     * Queues every notify-once URL of the entry without a payload and flags the worker. The
     * once-only check belongs to the callers, which keep their own notified arrays.
     */
    private void sendNotifyOnce(Hashtable entry) {
        String[] urls = (String[]) entry.get("notify-once");
        for (int i = 0; i < urls.length; i++) {
            queueNotify(null, urls[i].trim(), false);
        }
        notifyPending = true;
    }

    /**
     * Same as sendNotifyOnce but for the notify list, which callers send on each trigger.
     */
    private void sendNotify(Hashtable entry) {
        String[] urls = (String[]) entry.get("notify");
        for (int i = 0; i < urls.length; i++) {
            queueNotify(null, urls[i].trim(), false);
        }
        notifyPending = true;
    }

    /**
     * Decides what a failed or timed-out request means. When the ad is shown at start and viewing
     * is mandatory, it shows a modal error alert with Retry, Exit and Help, whose commands
     * commandAction handles while connectionAlertShown is set. In every other case the ad is
     * abandoned through finish. Both configuration lookups rely on the constructor having filled
     * in defaults.
     */
    private void handleNoConnection() {
        if (config.get("showAt").toString().equals("start")
                && config.get("viewMandatory").toString().toLowerCase().equals("true")) {
            String errorMessage = "Data connection unavailable";
            // A viewMandatoryMessage value replaces the default error text.
            if (config.containsKey("viewMandatoryMessage")) {
                errorMessage = config.get("viewMandatoryMessage").toString();
            }
            Alert alert = new Alert("Error", errorMessage, null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            alert.addCommand(new Command(retryLabel, Command.OK, 1));
            alert.addCommand(new Command(exitLabel, Command.CANCEL, 2));
            alert.addCommand(new Command(helpLabel, Command.CANCEL, 3));
            alert.setCommandListener(this);
            Display.getDisplay(midlet).setCurrent(alert);
            connectionAlertShown = true;
            return;
        }
        finish(false);
    }

    /**
     * Converts the ad text into the five tables. The root's style, render, action, menu and advs
     * arrays are located first, then each is copied entry by entry into Hashtables. Nested arrays
     * (form-elements and their element-data, notify-once, notify, key and timeout-notify) become
     * Hashtable[] or String[] values stored under the same keys. Each table has its own try block,
     * so a failure in one calls finish but the later tables are still built.
     */
    private void parseAd(String json) {
        try {
            // XmlElement receives the whole response text; only its keys, getArray and getValue
            // are used here.
            XmlElement root = new XmlElement(json);
            JsonArray styleArr = null;
            JsonArray renderArr = null;
            JsonArray actionArr = null;
            JsonArray menuArr = null;
            JsonArray advArr = null;
            // Only the five known keys are kept; anything else at the top level is ignored.
            Enumeration keys = root.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                if (key.equals("style")) {
                    styleArr = root.getArray("style");
                } else if (key.equals("render")) {
                    renderArr = root.getArray("render");
                } else if (key.equals("action")) {
                    actionArr = root.getArray("action");
                } else if (key.equals("menu")) {
                    menuArr = root.getArray("menu");
                } else if (key.equals("advs")) {
                    advArr = root.getArray("advs");
                }
            }
            try {
                if (styleArr != null) {
                    // Null entries in the array still get an empty table, so every index keeps its
                    // position.
                    XmlElement[] xelems = new XmlElement[styleArr.size()];
                    styles = new Hashtable[styleArr.size()];
                    for (int i = 0; i < styleArr.size(); i++) {
                        xelems[i] = (XmlElement) styleArr.get(i);
                        styles[i] = new Hashtable();
                        if (xelems[i] != null) {
                            Enumeration names = xelems[i].keys();
                            while (names.hasMoreElements()) {
                                String key = (String) names.nextElement();
                                styles[i].put(key, xelems[i].getValue(key));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                finish(false);
            }
            try {
                if (renderArr != null) {
                    XmlElement[] xelems = new XmlElement[renderArr.size()];
                    renders = new Hashtable[renderArr.size()];
                    // These holders live outside the loop and are reset to null after use, so one
                    // render's nested arrays are not carried into the next.
                    JsonArray formJsonArr = null;
                    JsonArray notifyOnceJsonArr = null;
                    JsonArray notifyJsonArr = null;
                    for (int i = 0; i < renderArr.size(); i++) {
                        xelems[i] = (XmlElement) renderArr.get(i);
                        renders[i] = new Hashtable();
                        if (xelems[i] != null) {
                            Enumeration names = xelems[i].keys();
                            while (names.hasMoreElements()) {
                                String key = (String) names.nextElement();
                                if (key.equals("form-elements")) {
                                    formJsonArr = xelems[i].getArray("form-elements");
                                } else if (key.equals("notify-once")) {
                                    notifyOnceJsonArr = xelems[i].getArray("notify-once");
                                } else if (key.equals("notify")) {
                                    notifyJsonArr = xelems[i].getArray("notify");
                                } else {
                                    renders[i].put(key, xelems[i].getValue(key));
                                }
                            }
                            // element-data is the list of choices for a ChoiceGroup; it becomes a
                            // String[] under the same key.
                            JsonArray elementData = null;
                            if (formJsonArr != null) {
                                XmlElement[] formXmlArr = new XmlElement[formJsonArr.size()];
                                Hashtable[] formTableArr = new Hashtable[formJsonArr.size()];
                                for (int j = 0; j < formJsonArr.size(); j++) {
                                    formXmlArr[j] = (XmlElement) formJsonArr.get(j);
                                    formTableArr[j] = new Hashtable();
                                    if (formXmlArr[j] != null) {
                                        Enumeration formElemNames = formXmlArr[j].keys();
                                        while (formElemNames.hasMoreElements()) {
                                            String key = (String) formElemNames.nextElement();
                                            if (key.equals("element-data")) {
                                                elementData = formXmlArr[j].getArray("element-data");
                                            } else {
                                                formTableArr[j].put(key, formXmlArr[j].getValue(key));
                                            }
                                        }
                                        if (elementData != null) {
                                            String[] dataArr = new String[elementData.size()];
                                            for (int k = 0; k < dataArr.length; k++) {
                                                dataArr[k] = (String) elementData.get(k);
                                            }
                                            formTableArr[j].put("element-data", dataArr);
                                            elementData = null;
                                        }
                                    }
                                }
                                // Stored as a Hashtable[] in form element order; render and
                                // commandAction later walk it in that order.
                                renders[i].put("form-elements", formTableArr);
                                formJsonArr = null;
                            }
                            if (notifyOnceJsonArr != null) {
                                String[] notifyOnceArr = new String[notifyOnceJsonArr.size()];
                                for (int j = 0; j < notifyOnceArr.length; j++) {
                                    notifyOnceArr[j] = (String) notifyOnceJsonArr.get(j);
                                }
                                renders[i].put("notify-once", notifyOnceArr);
                                notifyOnceJsonArr = null;
                            }
                            if (notifyJsonArr != null) {
                                String[] notifyArr = new String[notifyJsonArr.size()];
                                for (int j = 0; j < notifyArr.length; j++) {
                                    notifyArr[j] = (String) notifyJsonArr.get(j);
                                }
                                renders[i].put("notify", notifyArr);
                                notifyJsonArr = null;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                finish(false);
            }
            try {
                if (actionArr != null) {
                    XmlElement[] xelems = new XmlElement[actionArr.size()];
                    actions = new Hashtable[actionArr.size()];
                    JsonArray notifyOnceJsonArr = null;
                    JsonArray notifyJsonArr = null;
                    for (int i = 0; i < actionArr.size(); i++) {
                        xelems[i] = (XmlElement) actionArr.get(i);
                        actions[i] = new Hashtable();
                        if (xelems[i] != null) {
                            Enumeration names = xelems[i].keys();
                            while (names.hasMoreElements()) {
                                String key = (String) names.nextElement();
                                if (key.equals("notify-once")) {
                                    notifyOnceJsonArr = xelems[i].getArray("notify-once");
                                } else if (key.equals("notify")) {
                                    notifyJsonArr = xelems[i].getArray("notify");
                                } else {
                                    actions[i].put(key, xelems[i].getValue(key));
                                }
                            }
                            if (notifyOnceJsonArr != null) {
                                String[] notifyOnceArr = new String[notifyOnceJsonArr.size()];
                                for (int j = 0; j < notifyOnceArr.length; j++) {
                                    notifyOnceArr[j] = (String) notifyOnceJsonArr.get(j);
                                }
                                actions[i].put("notify-once", notifyOnceArr);
                                notifyOnceJsonArr = null;
                            }
                            if (notifyJsonArr != null) {
                                String[] notifyArr = new String[notifyJsonArr.size()];
                                for (int j = 0; j < notifyArr.length; j++) {
                                    notifyArr[j] = (String) notifyJsonArr.get(j);
                                }
                                actions[i].put("notify", notifyArr);
                                notifyJsonArr = null;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                finish(false);
            }
            try {
                if (menuArr != null) {
                    // Each menu entry at the root is itself an array, giving menus[menu][item].
                    JsonArray[] menuJsonArrs = new JsonArray[menuArr.size()];
                    menus = new Hashtable[menuArr.size()][];
                    for (int i = 0; i < menuArr.size(); i++) {
                        menuJsonArrs[i] = (JsonArray) menuArr.get(i);
                        if (menuJsonArrs[i] != null) {
                            XmlElement[] xelems = new XmlElement[menuJsonArrs[i].size()];
                            menus[i] = new Hashtable[menuJsonArrs[i].size()];
                            for (int j = 0; j < menuJsonArrs[i].size(); j++) {
                                xelems[j] = (XmlElement) menuJsonArrs[i].get(j);
                                menus[i][j] = new Hashtable();
                                Enumeration names = xelems[j].keys();
                                while (names.hasMoreElements()) {
                                    String key = (String) names.nextElement();
                                    menus[i][j].put(key, xelems[j].getValue(key));
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                finish(false);
            }
            try {
                if (advArr != null) {
                    XmlElement[] xelems = new XmlElement[advArr.size()];
                    advs = new Hashtable[advArr.size()];
                    for (int i = 0; i < advArr.size(); i++) {
                        xelems[i] = (XmlElement) advArr.get(i);
                        advs[i] = new Hashtable();
                        JsonArray keyJsonArr = null;
                        JsonArray notifyOnceJsonArr = null;
                        JsonArray notifyJsonArr = null;
                        JsonArray timeoutNotifyJsonArr = null;
                        // key becomes a Hashtable[] whose entry 0 describes the action soft key
                        // and whose entry 1, if present, describes the skip soft key.
                        if (xelems[i] != null) {
                            Enumeration names = xelems[i].keys();
                            while (names.hasMoreElements()) {
                                String key = (String) names.nextElement();
                                if (key.equals("key")) {
                                    keyJsonArr = xelems[i].getArray("key");
                                } else if (key.equals("notify-once")) {
                                    notifyOnceJsonArr = xelems[i].getArray("notify-once");
                                } else if (key.equals("notify")) {
                                    notifyJsonArr = xelems[i].getArray("notify");
                                } else if (key.equals("timeout-notify")) {
                                    // timeout-notify URLs are sent by the UI thread when the
                                    // display duration runs out.
                                    timeoutNotifyJsonArr = xelems[i].getArray("timeout-notify");
                                } else {
                                    advs[i].put(key, xelems[i].getValue(key));
                                }
                            }
                            if (keyJsonArr != null) {
                                XmlElement[] keyXmlArr = new XmlElement[keyJsonArr.size()];
                                Hashtable[] keyTableArr = new Hashtable[keyJsonArr.size()];
                                for (int j = 0; j < keyJsonArr.size(); j++) {
                                    keyXmlArr[j] = (XmlElement) keyJsonArr.get(j);
                                    keyTableArr[j] = new Hashtable();
                                    if (keyXmlArr[j] != null) {
                                        Enumeration keyElemNames = keyXmlArr[j].keys();
                                        while (keyElemNames.hasMoreElements()) {
                                            String key = (String) keyElemNames.nextElement();
                                            keyTableArr[j].put(key, keyXmlArr[j].getValue(key));
                                        }
                                    }
                                }
                                advs[i].put("key", keyTableArr);
                            }
                            if (notifyOnceJsonArr != null) {
                                String[] notifyOnceArr = new String[notifyOnceJsonArr.size()];
                                for (int j = 0; j < notifyOnceArr.length; j++) {
                                    notifyOnceArr[j] = (String) notifyOnceJsonArr.get(j);
                                }
                                advs[i].put("notify-once", notifyOnceArr);
                            }
                            if (notifyJsonArr != null) {
                                String[] notifyArr = new String[notifyJsonArr.size()];
                                for (int j = 0; j < notifyArr.length; j++) {
                                    notifyArr[j] = (String) notifyJsonArr.get(j);
                                }
                                advs[i].put("notify", notifyArr);
                            }
                            if (timeoutNotifyJsonArr != null) {
                                String[] timeoutNotifyArr = new String[timeoutNotifyJsonArr.size()];
                                for (int j = 0; j < timeoutNotifyArr.length; j++) {
                                    timeoutNotifyArr[j] = (String) timeoutNotifyJsonArr.get(j);
                                }
                                advs[i].put("timeout-notify", timeoutNotifyArr);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                finish(false);
            }
        } catch (Exception e) {
            finish(false);
        }
    }

    /**
     * Sends the notify URLs of the action at currentAction each time it is called; performAction
     * sets that index first.
     */
    private void notifyAction() {
        if (actions[currentAction].containsKey("notify")) {
            sendNotify(actions[currentAction]);
        }
    }

    /**
     * The current action's notify-once URLs go out only the first time per parsed ad, tracked in
     * actionNotified.
     */
    private void notifyActionOnce() {
        if (actions[currentAction].containsKey("notify-once") && !actionNotified[currentAction]) {
            sendNotifyOnce(actions[currentAction]);
            actionNotified[currentAction] = true;
        }
    }

    /**
     * Sends the notify URLs of the render at currentRender each time it is called; render sets
     * that index first.
     */
    private void notifyRender() {
        if (renders[currentRender].containsKey("notify")) {
            sendNotify(renders[currentRender]);
        }
    }

    /**
     * The current render's notify-once URLs go out only the first time per parsed ad, tracked in
     * renderNotified.
     */
    private void notifyRenderOnce() {
        if (renders[currentRender].containsKey("notify-once") && !renderNotified[currentRender]) {
            sendNotifyOnce(renders[currentRender]);
            renderNotified[currentRender] = true;
        }
    }

    /**
     * Draws the wrapped text lines centered on the screen, each over a highlight box. It records
     * the text block's bounds in adX, adY, adWidth and adHeight for tap detection, and places the
     * touch label box just below. It also marks the display expired once textDuration seconds have
     * passed since textShownTime.
     */
    private void drawText() {
        if (!displayExpired && textDuration != -1 && textShownTime != 0L
                && System.currentTimeMillis() - textShownTime > textDuration * 1000) {
            displayExpired = true;
        }
        graphics.setFont(textFont);
        try {
            adX = 0;
            adY = 0;
            adWidth = 0;
            adHeight = 0;
            for (int i = 0; i < textLines.length; i++) {
                graphics.setColor(textHighlight);
                int x = screenWidth / 2 - textFont.stringWidth(textLines[i]) / 2;
                // Lines are spaced by font height plus 5, and the block is centered vertically.
                // With 3 lines, font height 10 and screen height 200, the first line's top is 100
                // - 45/2 = 78, followed by 93 and 108.
                int y = screenHeight / 2 - textLines.length * (textFont.getHeight() + 5) / 2
                        + i * (textFont.getHeight() + 5);
                int lineWidth = textFont.stringWidth(textLines[i]);
                int lineHeight = textFont.getHeight();
                graphics.fillRect(x, y, lineWidth, lineHeight);
                if (i == 0) {
                    adX = x;
                    adY = y;
                    adWidth = lineWidth;
                    // adWidth keeps the first line's width only, while adHeight adds each line
                    // plus its gap: three lines of height 10 give 10 + 15 + 15 = 40.
                    adHeight += lineHeight;
                } else {
                    adHeight += lineHeight + 5;
                }
                graphics.setColor(textForeground);
                graphics.drawString(textLines[i], x, y, Graphics.TOP | Graphics.LEFT);
            }
            if (touchLabel != null) {
                // The label box extends 2 px beyond its text on each side and starts 5 px below
                // the text block.
                labelX = screenWidth / 2 - labelFont.stringWidth(touchLabel) / 2 - 2;
                labelY = adY + adHeight + 5;
                labelWidth = labelFont.stringWidth(touchLabel) + 4;
                labelHeight = labelFont.getHeight() + 2;
                graphics.setFont(labelFont);
                graphics.setColor(192, 192, 192);
                graphics.fillRect(labelX, labelY, labelWidth, labelHeight);
                graphics.setColor(0);
                graphics.drawString(touchLabel, screenWidth / 2 - labelFont.stringWidth(touchLabel) / 2,
                        adY + adHeight + 6, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {
            finish(false);
        }
    }

    /**
     * Downloads an image (type 1) or video (type 2) from url on the worker thread, following
     * redirects like fetchAd. An image is decoded into adImage and marked ready, with its display
     * timer started. A video is read whole into memory and handed to a new Player that startVideo
     * shows. A non-200 final status returns without loading anything, and any exception ends the
     * ad through finish.
     */
    private void loadMedia(String url, int type) {
        HttpConnection connection = null;
        InputStream in = null;
        requestStartTime = 0L;
        try {
            while (true) {
                connection = (HttpConnection) Connector.open(url);
                // Type 3 does not arm the request timeout; the other types arm it once, at the
                // first hop.
                if (type != 3 && requestStartTime == 0L) {
                    requestStartTime = System.currentTimeMillis();
                }
                if (userAgent != null && userAgent.trim().length() != 0) {
                    connection.setRequestProperty("User-Agent", userAgent);
                }
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpConnection.HTTP_TEMP_REDIRECT && responseCode != HttpConnection.HTTP_MOVED_TEMP
                        && responseCode != HttpConnection.HTTP_MOVED_PERM) {
                    if (responseCode == HttpConnection.HTTP_OK) {
                        removeCommand(cancelCommand);
                        requestStartTime = 0L;
                        cancelShown = false;
                        // The ad was abandoned meanwhile, so nothing is loaded.
                        if (finishAtStart) {
                            return;
                        }
                        in = connection.openInputStream();
                        if (type == 1) {
                            byte[] imgData = readBody(in, (int) connection.getLength());
                            adImage = Image.createImage(imgData, 0, imgData.length);
                            // The flags ask the worker to send the render's notify URLs, ask
                            // drawImage to build soft keys, and let paint leave the loading
                            // screen.
                            renderNotifyPending = true;
                            imageReady = true;
                            commandsPending = true;
                            // Starts the image display timer checked in drawImage.
                            imageShownTime = System.currentTimeMillis();
                        } else if (type == 2) {
                            // The whole video is read first, as the stream and connection close below
                            byte[] video = readBody(in, (int) connection.getLength());
                            // The content type reported by the server picks the decoder.
                            player = Manager.createPlayer(new ByteArrayInputStream(video), connection.getType());
                            renderNotifyPending = true;
                            player.addPlayerListener(this);
                            player.prefetch();
                            player.realize();
                            startVideo();
                        }
                    }
                    return;
                }
                url = connection.getHeaderField("location");
                connection.close();
            }
        } catch (Exception e) {
            finish(false);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (connection != null) {
                    connection.close();
                }
                System.gc();
            } catch (Exception e) {
                finish(false);
            }
        }
    }

    /**
     * Draws adImage centered, with the touch label below it, and records its top-left corner in
     * adX and adY; tap tests take the size from the image itself. Soft keys are built here on the
     * first paint after the image arrives. The display expires once imageDuration seconds have
     * passed since imageShownTime. Nothing is drawn while adImage is null, as for a static image
     * that could not be loaded.
     */
    private void drawImage() {
        if (commandsPending) {
            setupCommands();
            commandsPending = false;
        }
        if (adImage == null) {
            return;
        }
        if (touchLabel != null) {
            labelX = screenWidth / 2 - labelFont.stringWidth(touchLabel) / 2 - 2;
            // The label starts 5 px below the image's bottom edge.
            labelY = screenHeight / 2 + adImage.getHeight() / 2 + 5;
            labelWidth = labelFont.stringWidth(touchLabel) + 4;
            labelHeight = labelFont.getHeight() + 2;
            graphics.setFont(labelFont);
            graphics.setColor(192, 192, 192);
            graphics.fillRect(labelX, labelY, labelWidth, labelHeight);
            graphics.setColor(0);
            graphics.drawString(touchLabel, screenWidth / 2 - labelFont.stringWidth(touchLabel) / 2,
                    screenHeight / 2 + adImage.getHeight() / 2 + 6, Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawImage(adImage, screenWidth / 2 - adImage.getWidth() / 2, screenHeight / 2 - adImage.getHeight() / 2,
                Graphics.TOP | Graphics.LEFT);
        if (!displayExpired && imageDuration != -1 && imageShownTime != 0L
                && System.currentTimeMillis() - imageShownTime > imageDuration * 1000) {
            displayExpired = true;
        }
        adX = screenWidth / 2 - adImage.getWidth() / 2;
        adY = screenHeight / 2 - adImage.getHeight() / 2;
    }

    /**
     * Sets up full-screen direct video on this canvas, makes the canvas current if it is not
     * already, starts playback and rebuilds the soft keys. A player without a VideoControl, or any
     * other failure, ends the ad through finish.
     */
    private void startVideo() {
        try {
            VideoControl control = (VideoControl) player.getControl("javax.microedition.media.control.VideoControl");
            if (control == null) {
                throw new Exception("No VideoControl!!");
            }
            control.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
            control.setDisplayFullScreen(true);
            control.setVisible(true);
            graphics.setColor(videoBackground);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // MicroEmulator answers setCurrent of the screen already shown with a late hideNotify,
            // which could pause the video just started and lose its Resume to setupCommands
            if (Display.getDisplay(midlet).getCurrent() != this) {
                Display.getDisplay(midlet).setCurrent(this);
            }
            player.start();
            // Soft keys are built right after start, so the Replay or action command appears with
            // the playing video.
            commandsPending = true;
            if (commandsPending) {
                setupCommands();
                commandsPending = false;
            }
            // From now on the UI thread stops repainting and instead watches the player's position
            // and the video display timer.
            videoPlaying = true;
        } catch (Exception e) {
            finish(false);
        }
    }

    /**
     * Records the end of playback. The UI thread then counts videoDuration from videoEndTime, and
     * replayVideo knows not to stop and rewind. The event is compared by reference with the MMAPI
     * constant.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event == PlayerListener.END_OF_MEDIA) {
            videoEnded = true;
            videoEndTime = System.currentTimeMillis();
        }
    }

    /**
     * Plays the current video again from the canvas. A player that reached its end is simply
     * started; otherwise it is stopped and rewound to 0 where its time is known. If anything
     * throws, one more plain start is tried before the ad ends through finish.
     */
    private void replayVideo() {
        try {
            if (player != null) {
                videoStoppedNearEnd = false;
                if (videoEnded) {
                    videoEnded = false;
                } else {
                    player.stop();
                    if (player.getMediaTime() != Player.TIME_UNKNOWN) {
                        player.setMediaTime(0L);
                    }
                }
                Display.getDisplay(midlet).setCurrent(this);
                player.start();
            }
        } catch (Exception e) {
            try {
                Display.getDisplay(midlet).setCurrent(this);
                player.start();
            } catch (Exception e2) {
                finish(false);
            }
        }
    }

    /**
     * Keeps a launch counter in record 1 of the store named by settingsStoreName and says whether
     * this launch should skip the ad. On the first launch it stores startAfterCount, or 0, and
     * skips if that value is positive. Later launches decrement a positive count and skip while it
     * stays above zero. With startAfterCount 2, launch 1 stores 2 and skips, launch 2 stores 1 and
     * skips, and launch 3 stores 0 and shows the ad. A record-store or number failure hands
     * control to the host application at once.
     */
    private boolean shouldSkipAd() {
        boolean skip = false;
        try {
            openSettings();
            // An empty store whose next id is 1 has never been written, which is how a first
            // launch is recognised.
            if (settingsStore.getNumRecords() == 0 && settingsStore.getNextRecordID() == 1) {
                if (config.containsKey("startAfterCount")) {
                    addSetting("" + Integer.parseInt(config.get("startAfterCount").toString().trim()));
                    if (Integer.parseInt(config.get("startAfterCount").toString().trim()) > 0) {
                        skip = true;
                    }
                } else {
                    addSetting("0");
                }
            } else {
                String count = readSetting(1);
                if (Integer.parseInt(count.trim()) > 0) {
                    int remaining = Integer.parseInt(count.trim()) - 1;
                    setSetting("" + remaining, 1);
                    if (remaining > 0) {
                        skip = true;
                    }
                }
            }
            closeSettings();
        } catch (Exception e) {
            proceedToApp();
        }
        return skip;
    }

    /**
     * Names the launch-counter store after showAt and the MIDlet-Name, cut so the name stays
     * within the 32 characters MIDP allows for record store names, then asks shouldSkipAd. With
     * showAt start, the name part may keep 32 - 5 - 1 = 26 characters. Without a short enough
     * showAt, a fixed store name is used. Any failure hands control to the host application.
     */
    private boolean checkSkip() {
        boolean skip = false;
        try {
            if (config.containsKey("showAt") && config.get("showAt").toString().trim().length() < 32) {
                int maxLength = 32 - config.get("showAt").toString().trim().length() - 1;
                int nameLength = midlet.getAppProperty("MIDlet-Name").toString().trim().length();
                String appName;
                if (maxLength > 0 && nameLength > maxLength) {
                    appName = midlet.getAppProperty("MIDlet-Name").toString().trim().substring(0, maxLength);
                } else {
                    appName = midlet.getAppProperty("MIDlet-Name").toString().trim();
                }
                settingsStoreName = config.get("showAt").toString().trim() + "_" + appName;
            } else {
                settingsStoreName = "vserv";
            }
            skip = shouldSkipAd();
        } catch (Exception e) {
            proceedToApp();
        }
        return skip;
    }

    /**
     * Leaves the ad without showing anything. At start it builds and starts the host application
     * through MainMidlet; at end it clears the display and destroys the MIDlet. Other showAt
     * values do nothing here.
     */
    private void proceedToApp() {
        if (config.get("showAt").toString().trim().equals("start")) {
            ((MainMidlet) midlet).constructorMainApp();
            ((MainMidlet) midlet).startMainApp();
            return;
        }
        if (config.get("showAt").toString().trim().equals("end")) {
            Display.getDisplay(midlet).setCurrent(null);
            midlet.notifyDestroyed();
        }
    }

    // Shifts every digit of the value through the digit map by the digit sum of the zone id
    private String encodeImei(String value) {
        String zoneId = config.get("zoneId").toString().trim();
        StringBuffer digits = new StringBuffer();
        for (int i = 0; i < zoneId.length(); i++) {
            digits.append(zoneId.charAt(i));
        }
        // Repeated digit sums reduce the zone id to one digit: 1234 gives 10, then 1, so the shift
        // is 1. A zone id with non-digits throws here, and the caller drops the parameter.
        while (digits.length() > 1) {
            int sum = 0;
            for (int i = 0; i < digits.length(); i++) {
                StringBuffer digit = new StringBuffer();
                digit.append(digits.charAt(i));
                sum += Integer.parseInt(new String(digit));
            }
            digits = new StringBuffer("" + sum);
        }
        int shift = Integer.parseInt(new String(digits));
        StringBuffer encoded = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            for (int j = 0; j < digitMap.length; j++) {
                if (value.charAt(i) == digitMap[j]) {
                    // Positions past the table's end wrap by subtracting its length: with a shift
                    // of 5, position 8 gives 13 - 10 = 3. Characters not found in the table add
                    // nothing.
                    if (j + shift < digitMap.length) {
                        encoded.append(j + shift);
                    } else {
                        encoded.append(Math.abs(j + shift - digitMap.length));
                    }
                    break;
                }
            }
        }
        // Parsing as a long drops leading zeros, and the zone id is then prepended to the digits.
        long number = Long.parseLong(new String(encoded));
        byte[] bytes = (config.get("zoneId").toString().trim() + number).getBytes();
        return new String(bytes);
    }

    /**
     * Reads the configuration and fills in defaults for showAt, viewMandatory,
     * staticAdOnlyOnFailure and staticAdPosition. It then takes one of three paths: skip the ad
     * because of the launch counter, show the bundled static ad first when staticAdPosition is 1,
     * or start a network request. The running flag is set before any thread starts, and exceptions
     * anywhere end in finish.
     */
    public AdCanvas(MIDlet midlet, Hashtable config) {
        try {
            if (showAtEnd) {
                return;
            }
            this.midlet = midlet;
            this.config = config;
            if (hasPointerEvents()) {
                touchScreen = true;
            } else {
                touchScreen = false;
            }
            if (config.containsKey("geoData") && config.get("geoData").toString().toLowerCase().trim().equals("true")) {
                geoData = true;
            }
            if (config.containsKey("staticDemo") && config.get("staticDemo").toString().trim().equals("true")) {
                random = new Random();
                staticDemo = true;
            }
            // showAt defaults to both, for which the start, mid and end checks elsewhere all fail.
            if (!config.containsKey("showAt")) {
                config.put("showAt", "both");
            }
            showAt = config.get("showAt").toString();
            // The bracketed label drawn at the top of image and text ads.
            adTitle = "[" + adLabel + "]";
            if (config.get("showAt").toString().equals("end")) {
                showAtEnd = true;
            }
            // timeout and proceedTime are in seconds; a non-numeric value throws and ends the ad.
            if (config.containsKey("timeout")) {
                timeoutSeconds = Integer.parseInt(config.get("timeout").toString().trim());
            }
            if (config.containsKey("proceedTime")) {
                proceedSeconds = Integer.parseInt(config.get("proceedTime").toString().trim());
            }
            if (!config.containsKey("viewMandatory")) {
                config.put("viewMandatory", "false");
            }
            if (!config.containsKey("staticAdOnlyOnFailure")) {
                config.put("staticAdOnlyOnFailure", "false");
            }
            if (!config.containsKey("staticAdPosition")) {
                config.put("staticAdPosition", "0");
            }
            if (!config.containsKey("staticAdPosition")) {
                config.put("staticAdPosition", "0");
            }
            if (resumeCommand != null) {
                removeCommand(resumeCommand);
            }
            if (actionCommand != null) {
                removeCommand(actionCommand);
            }
            if (skipCommand != null) {
                removeCommand(skipCommand);
            }
            if (cancelCommand != null) {
                removeCommand(cancelCommand);
            }
            uiThread = null;
            workerThread = null;
            running = true;
            try {
                // A skipped launch goes straight to the host application, without threads or
                // network.
                if (checkSkip()) {
                    proceedToApp();
                    return;
                }
                String positionKey = "";
                if (showAt.equals("start")) {
                    positionKey = "staticAdPosition";
                } else if (showAt.equals("end")) {
                    positionKey = "staticAdPosition";
                }
                // staticAdPosition 1 shows the static ad before any request. Position 2 keeps it
                // as a fallback used by finish and run, and other values never show it.
                if (showAt.equals("start") && config.get(positionKey).equals("1")
                        || showAt.equals("end") && config.get(positionKey).equals("1")) {
                    showStaticAd();
                    return;
                }
                startRequest();
            } catch (Exception e) {
                finish(false);
            }
        } catch (Exception e) {
            finish(false);
        }
    }

    // MIDP has removeCommand(null) do nothing, and this class relies on it for commands not yet made;
    // MicroEmulator throws instead
    public final void removeCommand(Command command) {
        if (command != null) {
            super.removeCommand(command);
        }
    }

    /**
     * Rebuilds the canvas soft keys from advs[0]'s key entries. Entry 0 yields the action command,
     * whose label depends on only-first, firstActionDone, the render type and the menu length.
     * Entry 1, when present and not hidden, yields the skip command labelled for start, mid or
     * end. On touch screens showing an image or text ad, the action becomes the on-screen
     * touchLabel instead of a soft key. Any failure, such as a missing key array, ends the ad
     * through finish.
     */
    private void setupCommands() {
        try {
            touchLabel = null;
            Hashtable[] keys = (Hashtable[]) advs[0].get("key");
            removeCommand(resumeCommand);
            removeCommand(actionCommand);
            removeCommand(skipCommand);
            removeCommand(cancelCommand);
            actionCommand = null;
            Vector commands = new Vector();
            // label_end is used for ads shown at end when the key has one; otherwise label is
            // used.
            String labelKey = "";
            if (config.get("showAt").equals("start")) {
                labelKey = "label";
            } else if (config.get("showAt").equals("end")) {
                labelKey = "label_end";
            }
            if (!keys[0].containsKey(labelKey)) {
                labelKey = "label";
            }
            // only-first false gives one command carrying the key's label, which opens the whole
            // menu through handleKey.
            if (keys[0].containsKey("only-first") && keys[0].get("only-first").toString().equals("false")
                    && keys[0].containsKey(labelKey)) {
                actionCommand = new Command(keys[0].get(labelKey).toString(), Command.OK, 1);
                commands.addElement(actionCommand);
            } else if (keys[0].containsKey("only-first") && keys[0].get("only-first").toString().equals("true")
                    && !firstActionDone) {
                // only-first true before the first use gives a command carrying the first menu
                // entry's own label, which handleKey then runs directly.
                int menu = ((Integer) keys[0].get("menu")).intValue();
                if (menus[menu][0].containsKey("action")) {
                    int action = ((Integer) menus[menu][0].get("action")).intValue();
                    actionCommand = new Command(actions[action].get("label").toString(), Command.OK, 1);
                    firstActionLabel = actions[action].get("label").toString();
                } else if (menus[menu][0].containsKey("render")) {
                    int renderIndex = ((Integer) menus[menu][0].get("render")).intValue();
                    actionCommand = new Command(renders[renderIndex].get("label").toString(), Command.OK, 1);
                    firstActionLabel = renders[renderIndex].get("label").toString();
                }
                commands.addElement(actionCommand);
            } else if (keys[0].containsKey("only-first") && keys[0].get("only-first").toString().equals("true")
                    && firstActionDone && keys[0].containsKey(labelKey)) {
                // After the first entry has been used, a menu with more than two entries, or a
                // video with at least two, gets the key's label to open the list. A single-entry
                // video menu gets Replay; otherwise the second entry's label is shown directly.
                int menu = ((Integer) keys[0].get("menu")).intValue();
                if (renders[currentRender].get("type").equals("video") && menus[menu].length >= 2 || menus[menu].length > 2) {
                    actionCommand = new Command(keys[0].get(labelKey).toString(), Command.OK, 1);
                    commands.addElement(actionCommand);
                } else if (renders[currentRender].get("type").equals("video") && menus[menu].length == 1) {
                    if (renders[currentRender].containsKey("replay")) {
                        replayLabel = renders[currentRender].get("replay").toString();
                    }
                    actionCommand = new Command(replayLabel, Command.OK, 1);
                    commands.addElement(actionCommand);
                } else if (menus[menu].length >= 2) {
                    if (menus[menu][1].containsKey("action")) {
                        int action = ((Integer) menus[menu][1].get("action")).intValue();
                        actionCommand = new Command(actions[action].get("label").toString(), Command.OK, 1);
                        secondActionLabel = actions[action].get("label").toString();
                    } else if (menus[menu][1].containsKey("render")) {
                        int renderIndex = ((Integer) menus[menu][1].get("render")).intValue();
                        actionCommand = new Command(renders[renderIndex].get("label").toString(), Command.OK, 1);
                        secondActionLabel = renders[renderIndex].get("label").toString();
                    }
                    commands.addElement(actionCommand);
                }
            } else if (renders[currentRender].get("type").equals("video")) {
                // When none of the key cases matched, a video render still gets a Replay command,
                // using the render's replay text when given.
                if (renders[currentRender].containsKey("replay")) {
                    replayLabel = renders[currentRender].get("replay").toString();
                }
                actionCommand = new Command(replayLabel, Command.OK, 1);
                commands.addElement(actionCommand);
            }
            // Only a two-entry key has a skip command. Its label is Skip Ad for start and mid,
            // Exit for end, and empty for other showAt values.
            if (keys.length == 2) {
                String skipText = "";
                if (!config.get("showAt").toString().toLowerCase().equals("start")
                        && !config.get("showAt").toString().equals("mid")) {
                    if (config.get("showAt").toString().toLowerCase().equals("end")) {
                        skipText = exitAdLabel;
                    }
                } else {
                    skipText = skipLabel;
                }
                if (!keys[1].containsKey("hide") || keys[1].containsKey("hide") && !keys[1].get("hide").equals("true")) {
                    // EXIT on touch screens and CANCEL elsewhere decide where the platform places
                    // the key.
                    if (touchScreen) {
                        skipCommand = new Command(skipText, Command.EXIT, 2);
                    } else {
                        skipCommand = new Command(skipText, Command.CANCEL, 2);
                    }
                    commands.addElement(skipCommand);
                }
            }
            for (int i = 0; i < commands.size(); i++) {
                if (commands.elementAt(i).equals(actionCommand)) {
                    // Touch-screen image and text ads draw the action label on screen, and
                    // pointerPressed treats a tap on it as the action.
                    if (touchScreen && (imageAd || textAd)) {
                        touchLabel = actionCommand.getLabel().trim();
                    } else {
                        addCommand(actionCommand);
                    }
                }
                if (commands.elementAt(i).equals(skipCommand)) {
                    addCommand(skipCommand);
                }
            }
            setCommandListener(this);
        } catch (Exception e) {
            finish(false);
        }
        // hasActionCommand stays set even if a later call builds no action command; render clears
        // it for non-form renders.
        if (actionCommand != null) {
            hasActionCommand = true;
        }
    }

    /**
     * Runs when the canvas leaves the screen. If an ad is being shown, its display timers are
     * turned off so it cannot time out while hidden. When the adv has a display-duration but hides
     * its skip key, the skip command is added so the user can still leave once back. A playing
     * video is stopped, and its action command is swapped for a Resume command that handleKey
     * restarts.
     */
    protected final void hideNotify() {
        try {
            interrupted:
            if (Display.getDisplay(midlet).getCurrent() instanceof Canvas) {
                // No ad content has been shown yet, so there is nothing to adjust.
                if (imageShownTime == 0L && textShownTime == 0L && videoEndTime == 0L) {
                    break interrupted;
                }
                resetDurations();
                if (!advs[0].containsKey("key")) {
                    break interrupted;
                }
                Hashtable[] keys = (Hashtable[]) advs[0].get("key");
                if (keys.length != 2) {
                    break interrupted;
                }
                Vector commands = new Vector();
                String skipText = "";
                if (!config.get("showAt").toString().toLowerCase().equals("start")
                        && !config.get("showAt").toString().toLowerCase().equals("mid")) {
                    if (config.get("showAt").toString().toLowerCase().equals("end")) {
                        skipText = exitAdLabel;
                    }
                } else {
                    skipText = skipLabel;
                }
                boolean showSkip = false;
                if (advs != null && advs[0].containsKey("display-duration") && keys[1].containsKey("hide")
                        && keys[1].get("hide").toString().equals("true")) {
                    showSkip = true;
                }
                if (showSkip) {
                    if (touchScreen) {
                        skipCommand = new Command(skipText, Command.EXIT, 2);
                    } else {
                        skipCommand = new Command(skipText, Command.CANCEL, 2);
                    }
                    commands.addElement(skipCommand);
                    // Only the skip command is added here; the action command is left as it was.
                    addCommand((Command) commands.elementAt(0));
                    setCommandListener(this);
                }
            }
            if (player != null && player.getState() == Player.STARTED) {
                player.stop();
                removeCommand(actionCommand);
                if (renders[currentRender].containsKey("resume")) {
                    resumeLabel = renders[currentRender].get("resume").toString();
                }
                // The render's resume text, when given, replaces the default Resume label.
                resumeCommand = new Command(resumeLabel, Command.OK, 1);
                addCommand(resumeCommand);
            }
        } catch (Exception e) {
            finish(false);
        }
    }

    /**
     * Switches to the bundled static ad: shows the loading screen, starts whichever of the two
     * threads are missing, and asks the worker to read the template resource.
     */
    private void showStaticAd() {
        screenMode = 4;
        screenWidth = getWidth();
        screenHeight = getHeight();
        resetState();
        // Set before the worker runs, so render and setFontSize take their static-ad branches.
        staticAdShown = true;
        Display.getDisplay(midlet).setCurrent(this);
        if (uiThread == null) {
            uiThread = new Thread(this);
            uiThread.start();
        }
        if (workerThread == null) {
            workerThread = new Thread(this);
            workerThread.start();
        }
        staticAdRequested = true;
    }

    // Picks the resource variant for the largest supported screen size that fits the display
    private String resolveResource(String name) {
        screenWidth = getWidth();
        screenHeight = getHeight();
        int width = 0;
        int height = 0;
        if (config.containsKey("supportedScreens")) {
            String[] screens = split(config.get("supportedScreens").toString(), "|");
            int[] widths = new int[screens.length];
            int[] heights = new int[screens.length];
            for (int i = 0; i < screens.length; i++) {
                String[] size = split(screens[i].toLowerCase(), "x");
                widths[i] = Integer.parseInt(String.valueOf(size[0]));
                heights[i] = Integer.parseInt(String.valueOf(size[1]));
            }
            // Selection sort by width, largest first; the strict comparison keeps the earlier of
            // equal widths. The second pass then orders equal widths by height, largest first.
            for (int i = 0; i < screens.length - 1; i++) {
                String screen = screens[i];
                int maxWidth = widths[i];
                int oldWidth = widths[i];
                int oldHeight = heights[i];
                int maxIndex = i;
                for (int j = i; j < screens.length - 1; j++) {
                    if (widths[j + 1] > maxWidth) {
                        maxWidth = widths[j + 1];
                        maxIndex = j + 1;
                    }
                }
                screens[i] = screens[maxIndex];
                widths[i] = widths[maxIndex];
                heights[i] = heights[maxIndex];
                screens[maxIndex] = screen;
                widths[maxIndex] = oldWidth;
                heights[maxIndex] = oldHeight;
            }
            for (int i = 0; i < screens.length - 1; i++) {
                String screen = screens[i];
                int maxHeight = heights[i];
                int oldHeight = heights[i];
                int matchWidth = widths[i];
                int maxIndex = i;
                for (int j = i; j < screens.length - 1; j++) {
                    if (heights[j + 1] > maxHeight && widths[j + 1] == matchWidth) {
                        maxHeight = heights[j + 1];
                        matchWidth = widths[j + 1];
                        maxIndex = j + 1;
                    }
                }
                screens[i] = screens[maxIndex];
                widths[i] = widths[maxIndex];
                heights[i] = heights[maxIndex];
                screens[maxIndex] = screen;
                widths[maxIndex] = matchWidth;
                heights[maxIndex] = oldHeight;
            }
            // The first size no larger than the display in both dimensions wins. For 240x320,
            // 176x208 and 240x400, sorted to 240x400, 240x320 and 176x208, a 240x320 display picks
            // 240x320.
            for (int i = 0; i < screens.length; i++) {
                if (screenWidth >= widths[i] && screenHeight >= heights[i]) {
                    width = widths[i];
                    height = heights[i];
                    break;
                }
            }
            // If no size fits, or the display reports zero size, the smallest listed size is used.
            // Without supportedScreens, both values stay 0 and the tried name becomes name_0x0.
            if (width == 0 || height == 0 || screenWidth == 0 || screenHeight == 0) {
                width = widths[screens.length - 1];
                height = heights[screens.length - 1];
            }
        }
        // Everything before the last dot is the base, so logo.big.png keeps logo.big as its base.
        String[] parts = split(name, ".");
        String extension = parts[parts.length - 1];
        String base = "";
        for (int i = 0; i < parts.length - 1; i++) {
            base = base + parts[i] + ".";
        }
        base = base.substring(0, base.length() - 1);
        // Tries name_WxH.ext, then the capital-X form, and falls back to the plain name when
        // neither resource exists.
        String path = "/" + base + "_" + width + "x" + height + "." + extension;
        if (getClass().getResourceAsStream(path) == null) {
            path = "/" + base + "_" + width + "X" + height + "." + extension;
            if (getClass().getResourceAsStream(path) == null) {
                path = "/" + base + "." + extension;
            }
        }
        return path;
    }

    /**
     * Splits the text into lines no wider than the screen at space boundaries, measuring with
     * textFont. Line breaks, carriage returns and asterisks are dropped from the text, trailing
     * spaces stay with their word, and the result has no null entries. On an exception it calls
     * finish and returns null.
     */
    private String[] wrapText(String text) {
        int width = screenWidth;
        String[] lines = null;
        byte line = 0;
        int lineWidth = 0;
        StringBuffer word = new StringBuffer();
        // Makes room for the number of lines the text's total width needs, plus five spare. A word
        // that would start a line past this ends the wrapping, and the rest of the text is
        // dropped.
        String[] buffer = new String[textFont.stringWidth(text) / width + 5];
        try {
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) != '\n' && text.charAt(i) != '\r' && text.charAt(i) != '*') {
                    word.append("" + text.charAt(i));
                    if (text.charAt(i) == ' ' || i == text.length() - 1) {
                        if (lineWidth + textFont.stringWidth(word.toString()) >= width) {
                            lineWidth = textFont.stringWidth(word.toString());
                            if (++line >= buffer.length) {
                                break;
                            }
                            if (buffer[line] != null) {
                                buffer[line] = buffer[line] + word.toString();
                            } else {
                                buffer[line] = word.toString();
                            }
                        } else {
                            lineWidth += textFont.stringWidth(word.toString());
                            if (buffer[line] != null) {
                                buffer[line] = buffer[line] + word;
                            } else {
                                buffer[line] = word.toString();
                            }
                        }
                        word.delete(0, word.length());
                    }
                }
            }
            int count = 0;
            for (int i = 0; i < buffer.length; i++) {
                if (buffer[i] != null) {
                    count++;
                }
            }
            lines = new String[count];
            int next = 0;
            for (int i = 0; i < buffer.length; i++) {
                if (buffer[i] != null) {
                    lines[next] = buffer[i];
                    next++;
                }
            }
            return lines;
        } catch (Exception e) {
            finish(false);
        }
        return lines;
    }

    /**
     * Switches the ad to render number index. For every type except form, it first releases any
     * player, image and display timers. Video and image renders only record what to load and set
     * flags for the worker, except that a static image is loaded at once from resources. Text
     * renders are laid out and shown directly. Form renders build an LCDUI Form from the form
     * elements and make it current. screenMode tells paint which of these to draw.
     */
    private void render(int index) {
        imageAd = false;
        textAd = false;
        currentRender = index;
        // A form is shown over the canvas, so the current ad's media and timers are kept for when
        // the user comes back.
        if (!renders[index].get("type").equals("form")) {
            hasActionCommand = false;
            try {
                removeCommand(actionCommand);
                if (player != null && player.getState() != Player.CLOSED) {
                    player.stop();
                    player.deallocate();
                    player.close();
                    player = null;
                }
                System.gc();
            } catch (Exception e) {
                finish(false);
            }
            if (adImage != null) {
                adImage = null;
            }
            // Clearing these makes paint show the loading screen until the new media is ready.
            imageReady = false;
            videoPlaying = false;
            resetDurations();
            imageShownTime = 0L;
            textShownTime = 0L;
            videoEndTime = 0L;
        }
        if (renders[index].get("type").equals("video")) {
            screenMode = 2;
            try {
                int duration = -1;
                // Video keeps its display duration for after playback ends; the UI thread counts
                // it from videoEndTime.
                if (advs[0].containsKey("display-duration")) {
                    duration = ((Integer) advs[0].get("display-duration")).intValue();
                }
                Hashtable style = null;
                if (advs[0].containsKey("style")) {
                    style = styles[((Integer) advs[0].get("style")).intValue()];
                }
                if (style != null) {
                    if (style.containsKey("background-color")) {
                        // Colours are hex strings parsed as 0xRRGGBB; a bad value throws and ends
                        // the ad.
                        videoBackground = Integer.parseInt(style.get("background-color").toString().trim(), 16);
                    } else {
                        videoBackground = 0;
                    }
                } else {
                    videoBackground = 0;
                }
                String data = renders[index].get("data").toString();
                ((Integer) renders[index].get("width")).intValue();
                ((Integer) renders[index].get("height")).intValue();
                videoUrl = data.trim();
                videoParams = videoParams.trim();
                videoDuration = duration;
                // The worker loads the video on its next pass.
                videoLoadRequested = true;
            } catch (Exception e) {
                finish(false);
            }
            return;
        }
        if (renders[index].get("type").equals("image")) {
            imageAd = true;
            screenMode = 3;
            if (advs[0].containsKey("display-duration")) {
                imageDuration = ((Integer) advs[0].get("display-duration")).intValue();
            }
            imageUrl = renders[index].get("data").toString().trim();
            Hashtable style = null;
            if (advs[0].containsKey("style")) {
                style = styles[((Integer) advs[0].get("style")).intValue()];
            }
            if (style != null) {
                if (style.containsKey("background-color")) {
                    imageBackground = Integer.parseInt(style.get("background-color").toString().trim(), 16);
                } else {
                    imageBackground = 0;
                }
            } else {
                imageBackground = 0;
            }
            // Static images come from the JAR, picked by screen size. A failed load leaves adImage
            // null, so drawImage draws only the background.
            if (staticAdShown) {
                try {
                    adImage = Image.createImage(resolveResource(imageUrl));
                } catch (Exception e) {
                }
                commandsPending = true;
                imageReady = true;
                return;
            }
            imageLoadRequested = true;
            return;
        }
        if (renders[index].get("type").equals("text")) {
            textAd = true;
            if (advs[0].containsKey("display-duration")) {
                textDuration = ((Integer) advs[0].get("display-duration")).intValue();
            }
            Hashtable style = null;
            // A text render takes fonts and colours from its own style; the adv's style may
            // override only the background.
            if (renders[index].containsKey("style")) {
                style = styles[((Integer) renders[index].get("style")).intValue()];
            }
            Hashtable advStyle = null;
            if (advs[0].containsKey("style")) {
                advStyle = styles[((Integer) advs[0].get("style")).intValue()];
            }
            if (style != null) {
                if (style.containsKey("font-face")) {
                    setFontFace(style.get("font-face").toString());
                } else {
                    setFontFace("");
                }
                if (style.containsKey("font-style")) {
                    setFontStyle(style.get("font-style").toString());
                } else {
                    setFontStyle("");
                }
                if (style.containsKey("font-size")) {
                    setFontSize(style.get("font-size").toString());
                } else {
                    setFontSize("");
                }
                if (style.containsKey("background-color")) {
                    textBackground = Integer.parseInt(style.get("background-color").toString().trim(), 16);
                } else {
                    textBackground = 0;
                }
                textFont = Font.getFont(fontFace, fontStyle, fontSize);
                if (style.containsKey("foreground-color")) {
                    textForeground = Integer.parseInt(style.get("foreground-color").toString().trim(), 16);
                } else {
                    textForeground = 0;
                }
                if (style.containsKey("highlight-color")) {
                    textHighlight = Integer.parseInt(style.get("highlight-color").toString().trim(), 16);
                } else {
                    // Without a highlight colour, the boxes behind the lines are white; the
                    // foreground defaults to black.
                    textHighlight = 0xFFFFFF;
                }
            } else {
                setFontFace("");
                setFontStyle("");
                setFontSize("");
                textBackground = 0;
                textFont = Font.getFont(fontFace, fontStyle, fontSize);
                textForeground = 0;
                textHighlight = 0xFFFFFF;
            }
            if (advStyle != null) {
                if (advStyle.containsKey("background-color")) {
                    textBackground = Integer.parseInt(advStyle.get("background-color").toString().trim(), 16);
                } else {
                    textBackground = 0;
                }
            }
            // Unlike images and video, text starts its display timer and soft keys right away.
            textShownTime = System.currentTimeMillis();
            adText = renders[index].get("data").toString();
            // paint re-wraps the lines only when both screen dimensions change.
            textLines = wrapText(adText);
            notifyRenderOnce();
            renderNotifyPending = true;
            setupCommands();
            screenMode = 1;
            return;
        }
        if (renders[index].get("type").equals("form")) {
            notifyRenderOnce();
            form = null;
            if (renders[index].containsKey("title")) {
                form = new Form("[" + adLabel + "] " + renders[index].get("title").toString());
            } else {
                form = new Form("[" + adLabel + "]");
            }
            // Each element becomes a text field, choice group or date field, in order; submit and
            // close elements only supply command labels.
            Hashtable[] elements = (Hashtable[]) renders[index].get("form-elements");
            Vector commands = new Vector();
            boolean hasSubmit = false;
            boolean hasClose = false;
            for (int i = 0; i < elements.length; i++) {
                // Element types are matched without regard to case.
                if (elements[i].get("form-element").toString().toLowerCase().equals("TextField".toLowerCase())) {
                    String label = "";
                    int maxSize = 30;
                    if (elements[i].containsKey("label")) {
                        label = elements[i].get("label").toString();
                    }
                    if (elements[i].containsKey("max-size")) {
                        maxSize = ((Integer) elements[i].get("max-size")).intValue();
                    }
                    if (elements[i].containsKey("constraints")) {
                        setInputConstraint(elements[i].get("constraints").toString());
                    } else {
                        setInputConstraint("");
                    }
                    // max-size defaults to 30 characters, and the constraint comes from
                    // setInputConstraint.
                    TextField textField = new TextField(label, "", maxSize, textConstraints);
                    form.append(textField);
                } else if (elements[i].get("form-element").toString().toLowerCase().equals("ChoiceGroup".toLowerCase())) {
                    String label = "";
                    if (elements[i].containsKey("label")) {
                        label = elements[i].get("label").toString();
                    }
                    if (elements[i].containsKey("choice-type")) {
                        setChoiceType(elements[i].get("choice-type").toString());
                    } else {
                        setChoiceType("");
                    }
                    String[] choices = (String[]) elements[i].get("element-data");
                    ChoiceGroup choiceGroup = new ChoiceGroup(label, choiceType, choices, null);
                    // A ChoiceGroup style sets the font of every choice.
                    if (elements[i].containsKey("style")) {
                        int styleIndex = ((Integer) elements[i].get("style")).intValue();
                        if (styles[styleIndex].containsKey("font-face")) {
                            setFontFace(styles[styleIndex].get("font-face").toString());
                        } else {
                            setFontFace("");
                        }
                        if (styles[styleIndex].containsKey("font-style")) {
                            setFontStyle(styles[styleIndex].get("font-style").toString());
                        } else {
                            setFontStyle("");
                        }
                        if (styles[styleIndex].containsKey("font-size")) {
                            setFontSize(styles[styleIndex].get("font-size").toString());
                        } else {
                            setFontSize("");
                        }
                        Font font = Font.getFont(fontFace, fontStyle, fontSize);
                        for (int j = 0; j < choiceGroup.size(); j++) {
                            choiceGroup.setFont(j, font);
                        }
                    }
                    form.append(choiceGroup);
                } else if (elements[i].get("form-element").toString().toLowerCase().equals("DateField".toLowerCase())) {
                    String label = "";
                    if (elements[i].containsKey("label")) {
                        label = elements[i].get("label").toString();
                    }
                    if (elements[i].containsKey("date-type")) {
                        setDateType(elements[i].get("date-type").toString());
                    } else {
                        setDateType("");
                    }
                    // Dates are entered in GMT.
                    DateField dateField = new DateField(label, dateMode, TimeZone.getTimeZone("GMT"));
                    form.append(dateField);
                } else if (elements[i].get("form-element").toString().toLowerCase().equals("submit".toLowerCase())) {
                    hasSubmit = true;
                    submitLabel = elements[i].get("label").toString();
                    commands.addElement(new Command(submitLabel, Command.OK, 1));
                } else if (elements[i].get("form-element").toString().toLowerCase().equals("close".toLowerCase())) {
                    hasClose = true;
                    closeLabel = elements[i].get("label").toString();
                    commands.addElement(new Command(closeLabel, Command.BACK, 2));
                }
            }
            // Submit and Close commands are always present, using the last labels set when the
            // form does not name them.
            if (!hasSubmit) {
                commands.addElement(new Command(submitLabel, Command.OK, 1));
            }
            if (!hasClose) {
                commands.addElement(new Command(closeLabel, Command.BACK, 2));
            }
            for (int i = 0; i < commands.size(); i++) {
                form.addCommand((Command) commands.elementAt(i));
            }
            form.setCommandListener(this);
            renderNotifyPending = true;
            Display.getDisplay(midlet).setCurrent(form);
        }
    }

    /**
     * Escapes only space, hyphen, slash, colon and angle brackets. Everything else, including &,
     * =, ? and %, passes unchanged, so a b/c becomes a%20b%2Fc. Null gives null.
     */
    private static String urlEncode(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case ' ':
                    sb.append("%20");
                    break;
                case '-':
                    sb.append("%2D");
                    break;
                case '/':
                    sb.append("%2F");
                    break;
                case ':':
                    sb.append("%3A");
                    break;
                case '<':
                    sb.append("%3C");
                    break;
                case '>':
                    sb.append("%3E");
                    break;
                default:
                    sb.append(ch);
                    break;
            }
        }
        return sb.toString();
    }

    // Encodes a form value whole: every byte of its UTF-8 form but letters and digits as %XX
    private static String formEncode(String s) throws IOException {
        byte[] bytes = s.getBytes("UTF-8");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')) {
                sb.append((char) b);
            } else {
                // OR-ing with 0x100 keeps two hex digits after the first character is dropped:
                // byte 0x0A gives 10a, then 0A. The character é, bytes C3 A9, becomes %C3%A9.
                sb.append('%').append(Integer.toHexString(0x100 | b).substring(1).toUpperCase());
            }
        }
        return sb.toString();
    }

    /**
     * Runs on the worker. It fetches the main zone, then each zone listed in cache as an
     * end-of-app ad, and finally shows the main zone's cached response. A failed main fetch goes
     * to handleNoConnection unless the ad was already abandoned at start; cached zones stop at the
     * first failure. While the connection alert is up nothing further happens here, and the
     * alert's Retry sets fetchRequested again.
     */
    private void requestAds() {
        String zoneKey = "zoneId";
        if (config.containsKey(zoneKey)) {
            boolean fetched = fetchAd(requestUrl + "&showat=" + urlEncode(config.get("showAt").toString())
                    + "&zoneid=" + urlEncode(config.get(zoneKey).toString()), config.get(zoneKey).toString());
            if (fetched) {
                removeCommand(cancelCommand);
                requestStartTime = 0L;
            }
            if (!fetched) {
                if (finishAtStart) {
                    return;
                }
                handleNoConnection();
            }
        }
        // Prefetching other zones fills adCache for later instances, which fetchAd then serves
        // without a request.
        if (!connectionAlertShown && config.containsKey("cache")) {
            for (int i = 0; i < cachedZones.length; i++) {
                boolean fetched = fetchAd(requestUrl + "&showat=end" + "&zoneid=" + urlEncode(cachedZones[i]), cachedZones[i]);
                if (fetched) {
                    removeCommand(cancelCommand);
                    requestStartTime = 0L;
                }
                if (!fetched) {
                    break;
                }
            }
        }
        if (!connectionAlertShown && config.containsKey(zoneKey) && adCache.containsKey(config.get(zoneKey).toString())) {
            showAd((byte[]) adCache.get(config.get(zoneKey).toString()));
            return;
        }
        if (!connectionAlertShown) {
            finish(false);
        }
    }

    /**
     * Body of both threads, told apart by comparing the current thread with uiThread and
     * workerThread. The UI thread handles click locks, display expiry, the proceed timeout and the
     * handover to the host application, then repaints. The worker sends queued notifications and
     * performs whichever loads the flags request. Each pass aims at 80 ms, sleeping for the rest,
     * and any exception ends the ad through finish.
     */
    public final void run() {
        try {
            while (true) {
                if (!running) {
                    return;
                }
                if (Thread.currentThread() == uiThread) {
                    // A tap locks further taps and shows the click animation; the lock lifts 10 s
                    // after clickTime.
                    if (hasActionCommand && clickPending && !commandPending) {
                        clickLocked = true;
                        showClickAnimation = true;
                        if (clickTime != 0L && System.currentTimeMillis() - clickTime >= 10000L) {
                            clickTime = System.currentTimeMillis();
                            showClickAnimation = false;
                            clickPending = false;
                            clickLocked = false;
                        }
                    } else if (hasActionCommand && commandPending && !clickPending) {
                        // A soft-key command locks for 1 s after clickTime instead.
                        clickLocked = true;
                        if (clickTime != 0L && System.currentTimeMillis() - clickTime >= 1000L) {
                            clickTime = System.currentTimeMillis();
                            commandPending = false;
                            clickLocked = false;
                        }
                    }
                    // Display expiry is handled once: timeout-notify URLs are queued and the ad is
                    // skipped.
                    if (displayExpired && !timeoutActionDone && !timeoutHandled) {
                        Hashtable adv = advs[0];
                        if (adv.containsKey("timeout-notify")) {
                            String[] urls = (String[]) adv.get("timeout-notify");
                            for (int i = 0; i < urls.length; i++) {
                                queueNotify(null, urls[i].trim(), false);
                            }
                            notifyPending = true;
                        }
                        skipAd();
                        timeoutHandled = true;
                    }
                    // When proceedTime is set, the ad ends on its own that many seconds after the
                    // Cancel command appeared.
                    if (cancelShown && proceedSeconds != -1 && cancelShownTime != 0L
                            && System.currentTimeMillis() - cancelShownTime >= proceedSeconds * 1000) {
                        removeCommand(cancelCommand);
                        cancelShownTime = 0L;
                        requestStartTime = 0L;
                        cancelShown = false;
                        finish(false);
                    }
                }
                // An ad at start that ended without user action hands over here, on the UI thread,
                // after the canvas commands are removed.
                if (Thread.currentThread() == uiThread && finishAtStart && config.get("showAt").equals("start")) {
                    removeCommand(resumeCommand);
                    removeCommand(actionCommand);
                    removeCommand(skipCommand);
                    removeCommand(cancelCommand);
                    // The static ad follows as a fallback when staticAdPosition is 2, unless it is
                    // reserved for failures and an ad was received. The thread fields are cleared
                    // so showStaticAd starts new threads and this one returns.
                    if (config.get("staticAdPosition").equals("2")
                            && (!adReceived || !config.get("staticAdOnlyOnFailure").equals("true"))) {
                        finishAtStart = false;
                        uiThread = null;
                        workerThread = null;
                        showStaticAd();
                        return;
                    }
                    ((MainMidlet) midlet).constructorMainApp();
                    ((MainMidlet) midlet).startMainApp();
                    finishAtStart = false;
                    running = false;
                    uiThread = null;
                    workerThread = null;
                    return;
                }
                // An ad shown mid-application resumes the host application in the same way.
                if (Thread.currentThread() == uiThread && finishAtMid && config.get("showAt").equals("mid")) {
                    ((MainMidlet) midlet).resumeMainApp();
                    finishAtMid = false;
                    running = false;
                    uiThread = null;
                    workerThread = null;
                    return;
                }
                if (Thread.currentThread() == workerThread) {
                    // Sends each waiting notification once, marking it true before the request so
                    // that a failure is not retried. All requests share the batch payload and
                    // show-response setting.
                    if (notifyPending) {
                        Enumeration urls = pendingNotifications.keys();
                        while (urls.hasMoreElements()) {
                            String url = (String) urls.nextElement();
                            if (pendingNotifications.containsKey(url) && pendingNotifications.get(url).equals("false")) {
                                pendingNotifications.put(url, "true");
                                String payload = notifyPayload;
                                boolean showResponse = notifyShowResponse;
                                HttpConnection connection = null;
                                InputStream in = null;
                                OutputStream out = null;
                                try {
                                    connection = (HttpConnection) Connector.open(url.trim(), Connector.READ_WRITE);
                                    if (userAgent != null && userAgent.trim().length() != 0) {
                                        connection.setRequestProperty("User-Agent", userAgent);
                                    }
                                    // With a payload, the request is a form POST of data= followed
                                    // by the encoded text; without one, it goes out with the
                                    // default method and no body.
                                    if (payload != null) {
                                        String body = "data=" + formEncode(payload);
                                        connection.setRequestMethod("POST");
                                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                                        connection.setRequestProperty("Content-length", "" + body.getBytes().length);
                                        out = connection.openOutputStream();
                                        out.write(body.getBytes());
                                    }
                                    int responseCode = connection.getResponseCode();
                                    // The response body becomes an information alert, or Thank You
                                    // when the body is empty. For a request without a payload, the
                                    // current action's notify URLs are queued as well.
                                    if (showResponse && responseCode == HttpConnection.HTTP_OK) {
                                        in = connection.openInputStream();
                                        byte[] response = readBody(in, (int) connection.getLength());
                                        if (payload == null) {
                                            notifyAction();
                                        }
                                        String message = "Thank You";
                                        if (response.length != 0) {
                                            message = new String(response);
                                        }
                                        infoAlert = new Alert("Info", message, null, AlertType.INFO);
                                        infoAlert.setTimeout(Alert.FOREVER);
                                        infoAlert.setCommandListener(this);
                                        Display.getDisplay(midlet).setCurrent(infoAlert);
                                    }
                                } catch (Exception e) {
                                    // a failed notification is not retried
                                } finally {
                                    try {
                                        if (in != null) {
                                            in.close();
                                        }
                                        if (out != null) {
                                            out.close();
                                        }
                                        if (connection != null) {
                                            connection.close();
                                        }
                                        System.gc();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                        notifyPending = false;
                        notifyPayload = null;
                        notifyShowResponse = false;
                    }
                    if (staticAdRequested) {
                        if (staticDemo) {
                            // In demo mode, the static ad appears after a random wait of 2 to 3
                            // seconds.
                            Thread.sleep(2000 + Math.abs(random.nextInt() >>> 1) % 1001);
                        }
                        String template = "";
                        // The template defaults to staticAd_start.txt or staticAd_end.txt at the
                        // JAR root.
                        if (showAt.equals("start")) {
                            if (config.containsKey("staticAdTemplate")) {
                                template = config.get("staticAdTemplate").toString();
                            } else {
                                template = "staticAd_start.txt";
                            }
                        } else if (showAt.equals("end")) {
                            if (config.containsKey("staticAdTemplate")) {
                                template = config.get("staticAdTemplate").toString();
                            } else {
                                template = "staticAd_end.txt";
                            }
                        }
                        InputStream resourceAsStream = getClass().getResourceAsStream("/" + template);
                        try {
                            // available() is taken as the resource's full size, and the loop reads
                            // until that many bytes are in.
                            byte[] data = new byte[resourceAsStream.available()];
                            for (int read = 0; read != data.length; read += resourceAsStream.read(data, read, data.length - read)) {
                            }
                            resourceAsStream.close();
                            showAd(data);
                        } catch (Exception e) {
                            // A missing or unreadable template falls back by position: 1 goes on
                            // to the network request, while 2 ends the ad for start or closes the
                            // MIDlet for end.
                            if (showAt.equals("start")) {
                                if (config.get("staticAdPosition").equals("1")) {
                                    startRequest();
                                } else if (config.get("staticAdPosition").equals("2")) {
                                    finish(false);
                                }
                            } else if (config.get("staticAdPosition").equals("1")) {
                                startRequest();
                            } else if (config.get("staticAdPosition").equals("2")) {
                                Display.getDisplay(midlet).setCurrent(null);
                                midlet.notifyDestroyed();
                            }
                        }
                        staticAdRequested = false;
                    }
                    // Device parameters wait for the worker when startRequest first had to read
                    // the settings store.
                    if (paramsRequested) {
                        appendDeviceParams();
                        paramsRequested = false;
                    }
                    if (fetchRequested) {
                        requestAds();
                        fetchRequested = false;
                    }
                    if (imageLoadRequested) {
                        notifyRenderOnce();
                        loadMedia(imageUrl, 1);
                        imageLoadRequested = false;
                    }
                    if (videoLoadRequested) {
                        notifyRenderOnce();
                        // Downloaded ads come from the network; a static video comes from the JAR
                        // as video/3gpp.
                        if (!staticAdShown) {
                            loadMedia(videoUrl, 2);
                        } else {
                            player = Manager.createPlayer(getClass().getResourceAsStream(resolveResource(videoUrl)), "video/3gpp");
                            renderNotifyPending = true;
                            player.addPlayerListener(this);
                            player.prefetch();
                            player.realize();
                            startVideo();
                        }
                        videoLoadRequested = false;
                    }
                    if (renderNotifyPending) {
                        notifyRender();
                        renderNotifyPending = false;
                    }
                }
                frameStart = System.currentTimeMillis();
                if (Thread.currentThread() == uiThread) {
                    // During video the canvas is not repainted, leaving the screen to the player.
                    if (!videoPlaying) {
                        repaint();
                        serviceRepaints();
                    } else {
                        // MMAPI times are in microseconds, so the video is stopped 40 ms before
                        // its end, and the display timer starts from that moment.
                        if (player != null && !finishAtStart && player.getState() == Player.STARTED && !videoStoppedNearEnd
                                && player.getState() != Player.CLOSED && player.getMediaTime() != Player.TIME_UNKNOWN
                                && player.getDuration() != Player.TIME_UNKNOWN
                                && player.getMediaTime() > player.getDuration() - 40000L) {
                            player.stop();
                            videoEndTime = System.currentTimeMillis();
                            videoStoppedNearEnd = true;
                        }
                        // videoDuration seconds after the end or stop, the display is marked
                        // expired.
                        if (!displayExpired && videoDuration != -1 && videoEndTime != 0L
                                && System.currentTimeMillis() - videoEndTime >= videoDuration * 1000) {
                            displayExpired = true;
                        }
                    }
                }
                frameEnd = System.currentTimeMillis();
                frameTime = frameEnd - frameStart;
                // A pass shorter than 80 ms sleeps for the rest, so a 30 ms pass sleeps 50 ms;
                // longer passes only yield.
                if (frameTime < 80L) {
                    Thread.sleep(80L - frameTime);
                    continue;
                }
                Thread.yield();
            }
        } catch (Exception e) {
            finish(false);
        }
    }

    /**
     * Prepares and starts a network ad request. It records the screen size, shows the loading
     * screen, starts any missing threads, and builds the user agent from MIDP system properties
     * and the base request URL. Device parameters are appended directly or, on devices whose user
     * agent names the checked vendor, by the worker after the network-info switch is read from a
     * settings store. Either way, appendDeviceParams ends by setting fetchRequested.
     */
    private void startRequest() {
        // lastWidth and lastHeight start equal to the screen size, so paint does not re-wrap text
        // until the size changes.
        lastWidth = screenWidth = getWidth();
        lastHeight = screenHeight = getHeight();
        resetState();
        Display.getDisplay(midlet).setCurrent(this);
        if (uiThread == null) {
            uiThread = new Thread(this);
            uiThread.start();
        }
        if (workerThread == null) {
            workerThread = new Thread(this);
            workerThread.start();
        }
        screenMode = 4;
        try {
            String profiles = System.getProperty("microedition.profiles");
            String configuration = System.getProperty("microedition.configuration");
            String platform = System.getProperty("microedition.platform");
            if (platform != null) {
                userAgent = "" + platform + " Profile/" + profiles + " Configuration/" + configuration;
                if (userAgent.toLowerCase().indexOf("nokia") != -1) {
                    nokiaDevice = true;
                }
            }
        } catch (Exception e) {
        }
        requestUrl = "http://a.ads.example/delivery/adapi.php?ua=" + urlEncode(userAgent) + "&sw=" + screenWidth
                + "&sh=" + screenHeight + "&vr=" + urlEncode("j0.1.15") + "&app=1";
        if (!nokiaDevice) {
            appendDeviceParams();
            return;
        }
        try {
            // The settings store name stays within 32 characters: 32 - 10 - 1 leaves 21 for the
            // MIDlet name.
            int maxLength = 32 - "vssettings".length() - 1;
            int nameLength = midlet.getAppProperty("MIDlet-Name").toString().trim().length();
            String appName;
            if (maxLength > 0 && nameLength > maxLength) {
                appName = midlet.getAppProperty("MIDlet-Name").toString().trim().substring(0, maxLength);
            } else {
                appName = midlet.getAppProperty("MIDlet-Name").toString().trim();
            }
            settingsStoreName = "vssettings_" + appName;
            openSettings();
            // A first run stores 0, so network info stays off until record 1 holds 1, which showAd
            // writes after an ad loads.
            if (settingsStore.getNumRecords() == 0 && settingsStore.getNextRecordID() == 1) {
                addSetting("0");
                networkInfoEnabled = false;
            } else if (readSetting(1).equals("1")) {
                networkInfoEnabled = true;
            } else {
                networkInfoEnabled = false;
            }
            closeSettings();
            paramsRequested = true;
        } catch (Exception e) {
        }
    }

    /**
     * Adds device and application parameters to requestUrl, each in its own try so that a missing
     * property or a failure skips only that parameter. It then applies clearCache and cache and
     * sets fetchRequested for the worker. Demo mode sends none of the device parameters. Network
     * codes, and with geoData the cell id and location area code, are sent only when
     * networkInfoEnabled is set.
     */
    private void appendDeviceParams() {
        if (!staticDemo) {
            try {
                if (midlet.getAppProperty("MIDlet-Name") != null) {
                    requestUrl = requestUrl + "&mn=" + urlEncode(midlet.getAppProperty("MIDlet-Name"));
                }
            } catch (Exception e) {
            }
            try {
                if (System.getProperty("video.encodings") != null) {
                    if (System.getProperty("video.encodings").indexOf("video/3gpp") != -1) {
                        requestUrl = requestUrl + "&vs3=1";
                    } else {
                        requestUrl = requestUrl + "&vs3=0";
                    }
                }
            } catch (Exception e) {
            }
            try {
                if (midlet.getAppProperty("jadParam") != null) {
                    // Application properties override the configuration values of the same name.
                    config.put("jadParam", midlet.getAppProperty("jadParam").toString().trim());
                }
            } catch (Exception e) {
            }
            try {
                if (midlet.getAppProperty("vservParam") != null) {
                    config.put("vservParam", midlet.getAppProperty("vservParam").toString().trim());
                }
            } catch (Exception e) {
            }
            // The two parameter strings are appended as whole query fragments; urlEncode leaves
            // their & and = intact.
            try {
                if (config.containsKey("vservParam")) {
                    requestUrl = requestUrl + "&" + urlEncode(config.get("vservParam").toString().trim());
                }
            } catch (Exception e) {
            }
            try {
                if (config.containsKey("vservJarParam")) {
                    requestUrl = requestUrl + "&" + urlEncode(config.get("vservJarParam").toString().trim());
                }
            } catch (Exception e) {
            }
            try {
                if (config.containsKey("categoryId")) {
                    requestUrl = requestUrl + "&zc=" + urlEncode(config.get("categoryId").toString().trim());
                }
            } catch (Exception e) {
            }
            try {
                if (midlet.getAppProperty("MIDlet-Certificate-1-1") != null) {
                    requestUrl = requestUrl + "&sg=1";
                }
            } catch (Exception e) {
            }
            try {
                if (hasPointerEvents()) {
                    requestUrl = requestUrl + "&ts=1";
                }
            } catch (Exception e) {
            }
            try {
                if (System.getProperty("microedition.pim.version") != null) {
                    requestUrl = requestUrl + "&ps=1";
                }
            } catch (Exception e) {
            }
            try {
                if (System.getProperty("microedition.locale") != null) {
                    requestUrl = requestUrl + "&lc=" + urlEncode(System.getProperty("microedition.locale"));
                }
            } catch (Exception e) {
            }
            // Identifier properties are tried in order, and the first value of at least 8
            // characters is encoded and sent. A cached value skips the lookup.
            try {
                if (imei == null) {
                    Vector names = new Vector();
                    names.addElement("phone.imei");
                    names.addElement("com.nokia.IMEI");
                    names.addElement("com.nokia.mid.imei");
                    names.addElement("com.sonyericsson.imei");
                    names.addElement("IMEI");
                    names.addElement("com.motorola.IMEI");
                    names.addElement("com.samsung.imei");
                    names.addElement("com.siemens.imei");
                    names.addElement("com.lge.imei");
                    boolean found = false;
                    Enumeration e = names.elements();
                    while (e.hasMoreElements()) {
                        if ((imei = System.getProperty((String) e.nextElement())) != null && imei.trim().length() >= 8) {
                            found = true;
                            requestUrl = requestUrl + "&im=" + urlEncode(encodeImei(imei));
                            break;
                        }
                    }
                    if (!found) {
                        imei = null;
                    }
                } else {
                    requestUrl = requestUrl + "&im=" + urlEncode(encodeImei(imei));
                }
            } catch (Exception e) {
            }
            try {
                if (System.getProperty("wireless.messaging.sms.smsc") != null) {
                    requestUrl = requestUrl + "&smsc=" + urlEncode(System.getProperty("wireless.messaging.sms.smsc"));
                }
            } catch (Exception e) {
            }
            // For network codes, the first property found is sent as nc. When that property is the
            // combined one, its first 3 characters are split off as the country code.
            if (networkInfoEnabled) {
                boolean countryFound = false;
                try {
                    if (mnc == null) {
                        Vector names = new Vector();
                        names.addElement("com.nokia.mid.mnc");
                        names.addElement("MNC");
                        names.addElement("device.mnc");
                        names.addElement("system.mnc");
                        names.addElement("sim.mnc");
                        names.addElement("com.sonyericsson.net.mnc");
                        names.addElement("com.lge.net.mnc");
                        names.addElement("com.lge.net.hmnc");
                        names.addElement("com.nokia.mid.networkid");
                        boolean found = false;
                        Enumeration e = names.elements();
                        while (e.hasMoreElements()) {
                            String name = (String) e.nextElement();
                            if ((mnc = System.getProperty(name)) == null || mnc.trim().length() < 0) {
                                continue;
                            }
                            if (name.equals("com.nokia.mid.mnc") && name.length() > 3) {
                                requestUrl = requestUrl + "&nc=" + urlEncode(mnc.substring(3));
                                requestUrl = requestUrl + "&cc=" + urlEncode(mnc.substring(0, 3));
                                mcc = mnc.substring(0, 3);
                                mnc = mnc.substring(3);
                                found = true;
                                countryFound = true;
                            } else {
                                found = true;
                                requestUrl = requestUrl + "&nc=" + urlEncode(mnc);
                            }
                            break;
                        }
                        if (!found) {
                            mnc = null;
                        }
                        if (!countryFound) {
                            mcc = null;
                        }
                    } else {
                        requestUrl = requestUrl + "&nc=" + urlEncode(mnc);
                    }
                } catch (Exception e) {
                }
                // The country code is looked up separately only when the network code lookup did
                // not already provide it.
                if (!countryFound) {
                    try {
                        if (mcc == null) {
                            Vector names = new Vector();
                            names.addElement("com.nokia.mid.countrycode");
                            names.addElement("MCC");
                            names.addElement("device.mcc");
                            names.addElement("system.mcc");
                            names.addElement("sim.mcc");
                            names.addElement("com.sonyericsson.net.mcc");
                            names.addElement("com.lge.net.mcc");
                            names.addElement("com.lge.net.hmcc");
                            boolean found = false;
                            Enumeration e = names.elements();
                            while (e.hasMoreElements()) {
                                if ((mcc = System.getProperty((String) e.nextElement())) != null && mcc.trim().length() >= 0) {
                                    requestUrl = requestUrl + "&cc=" + urlEncode(mcc);
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                mcc = null;
                            }
                        } else {
                            requestUrl = requestUrl + "&cc=" + urlEncode(mcc);
                        }
                    } catch (Exception e) {
                    }
                }
                // Cell id and location area code are sent only when geoData is set in the
                // configuration.
                if (geoData) {
                    try {
                        if (cellId == null) {
                            Vector names = new Vector();
                            names.addElement("phone.cid");
                            names.addElement("CellID");
                            names.addElement("Cell-ID");
                            names.addElement("com.nokia.mid.cellid");
                            names.addElement("com.sonyericsson.net.cellid");
                            names.addElement("com.samsung.cellid");
                            names.addElement("com.siemens.cellid");
                            names.addElement("com.lge.net.cellid");
                            boolean found = false;
                            Enumeration e = names.elements();
                            while (e.hasMoreElements()) {
                                if ((cellId = System.getProperty((String) e.nextElement())) != null && cellId.trim().length() >= 0) {
                                    requestUrl = requestUrl + "&ce=" + urlEncode(cellId);
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                cellId = null;
                            }
                        } else {
                            requestUrl = requestUrl + "&ce=" + urlEncode(cellId);
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (lac == null) {
                            Vector names = new Vector();
                            names.addElement("phone.lac");
                            names.addElement("com.nokia.mid.lac");
                            names.addElement("com.sonyericsson.net.lac");
                            names.addElement("LAC");
                            boolean found = false;
                            Enumeration e = names.elements();
                            while (e.hasMoreElements()) {
                                if ((lac = System.getProperty((String) e.nextElement())) != null && lac.trim().length() >= 0) {
                                    requestUrl = requestUrl + "&lac=" + urlEncode(lac);
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                lac = null;
                            }
                        } else {
                            requestUrl = requestUrl + "&lac=" + urlEncode(lac);
                        }
                    } catch (Exception e) {
                    }
                }
            }
            try {
                Date currentDate = new Date();
                Calendar calendar = Calendar.getInstance();
                new DateField("", DateField.DATE).setDate(currentDate);
                int year = calendar.get(Calendar.YEAR);
                // Calendar months count from 0, hence the +1. The date is sent as day/month/year
                // and the time as hour:minute:second without zero padding, so 09:05:07 is sent as
                // 9:5:7.
                int month = calendar.get(Calendar.MONTH) + 1;
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                phoneDate = String.valueOf(day) + "/" + String.valueOf(month) + "/" + String.valueOf(year);
                if (phoneDate != null) {
                    requestUrl = requestUrl + "&pd=" + urlEncode(phoneDate);
                }
                calendar.setTime(currentDate);
                phoneTime = "" + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ":"
                        + calendar.get(Calendar.SECOND);
                if (phoneTime != null) {
                    requestUrl = requestUrl + "&pt=" + urlEncode(phoneTime);
                }
            } catch (Exception e) {
            }
            try {
                // jadParam names another application property, whose value goes out as
                // userProfile.
                if (config.containsKey("jadParam") && midlet.getAppProperty(config.get("jadParam").toString()) != null) {
                    requestUrl = requestUrl + "&userProfile=" + urlEncode(midlet.getAppProperty(config.get("jadParam").toString()));
                }
            } catch (Exception e) {
            }
            try {
                if (midlet.getAppProperty("MIDlet-Version").toString() != null) {
                    requestUrl = requestUrl + "&av=" + urlEncode(midlet.getAppProperty("MIDlet-Version").toString());
                }
            } catch (Exception e) {
            }
        }
        // An empty clearCache value clears every cached zone; otherwise only the listed zone ids
        // are removed.
        if (config.containsKey("clearCache")) {
            String zones = config.get("clearCache").toString().trim();
            if (zones.trim().length() == 0) {
                adCache.clear();
            } else {
                String[] zoneIds = split(zones, "|");
                for (int i = 0; i < zoneIds.length; i++) {
                    if (adCache.containsKey(zoneIds[i])) {
                        adCache.remove(zoneIds[i]);
                    }
                }
            }
        }
        if (config.containsKey("cache")) {
            cachedZones = split(config.get("cache").toString(), "|");
        }
        // The worker now runs requestAds on its next pass.
        fetchRequested = true;
    }

    /**
     * Splits on every occurrence of separator and trims each part. Empty parts are kept, so a|
     * b||c split on | gives a, b, an empty string and c. Text without the separator gives one
     * element.
     */
    private static String[] split(String text, String separator) {
        Vector parts = new Vector();
        int index = text.indexOf(separator);
        while (index >= 0) {
            parts.addElement(text.substring(0, index));
            text = text.substring(index + separator.length());
            index = text.indexOf(separator);
        }
        parts.addElement(text);
        String[] result = new String[parts.size()];
        if (parts.size() > 0) {
            for (int i = 0; i < parts.size(); i++) {
                result[i] = ((String) parts.elementAt(i)).trim();
            }
        }
        return result;
    }

    /**
     * Shows a modal alert only if none has been shown since errorShown was last cleared, so a form
     * with several missing fields reports just the first. commandAction clears the flag after each
     * submit.
     */
    private void showAlert(String title, String message, AlertType type) {
        if (!errorShown) {
            errorShown = true;
            Alert alert = new Alert(title, message, null, type);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(midlet).setCurrent(alert);
        }
    }

    /**
     * Draws text followed by one to four dots, centered, advancing animFrame on each call: frames
     * 1, 2, 3, 4 and 0 give 1, 2, 3, 4 and 4 dots.
     */
    private void drawLoading(String text) {
        if (animFrame < 4) {
            animFrame++;
        } else {
            animFrame = 0;
        }
        graphics.setColor(255, 255, 255);
        graphics.setFont(loadingFont);
        int x = getWidth() / 2 - loadingFont.stringWidth(text) / 2;
        int y = getHeight() / 2 - loadingFont.getHeight() / 2;
        if (animFrame % 4 == 0) {
            graphics.drawString(text + "....", x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (animFrame % 3 == 0) {
            graphics.drawString(text + "...", x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (animFrame % 2 == 0) {
            graphics.drawString(text + "..", x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        graphics.drawString(text + ".", x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the bracketed ad title centered at the top in a grey box. While a click is being
     * handled, it also draws three small boxes below the title, one marked by animFrame, sleeping
     * 255 ms before each, so a paint with the animation takes about 765 ms.
     */
    private void drawHeader() {
        graphics.setFont(labelFont);
        graphics.setColor(192, 192, 192);
        graphics.fillRect(screenWidth / 2 - labelFont.stringWidth(adTitle) / 2 - 2, 0, labelFont.stringWidth(adTitle) + 4,
                labelFont.getHeight() + 2);
        graphics.setColor(0);
        graphics.drawString(adTitle, screenWidth / 2 - labelFont.stringWidth(adTitle) / 2, 1, Graphics.TOP | Graphics.LEFT);
        if (hasActionCommand) {
            int top = labelFont.getHeight() + 2;
            if (showClickAnimation) {
                int y = top + 10 + 1;
                int x = screenWidth / 2 - 25;
                graphics.setColor(0xFFFFFF);
                for (int i = 0; i < 3; i++) {
                    try {
                        Thread.sleep(255L);
                    } catch (Exception e) {
                    }
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(x, y, 10, 10);
                    graphics.setColor(192, 192, 192);
                    graphics.fillRect(x + 1, y + 1, 8, 8);
                    if (i == animFrame) {
                        graphics.setColor(192, 192, 192);
                    } else {
                        graphics.setColor(0xFFFFFF);
                    }
                    graphics.fillRect(x + 2, y + 2, 6, 6);
                    x += 20;
                }
                animFrame++;
                if (animFrame > 2) {
                    animFrame = 0;
                }
            }
        }
    }

    /**
     * Checks the request timeout first, then draws the screen chosen by screenMode. When a request
     * has run longer than timeoutSeconds, a mandatory view that has not loaded goes to
     * handleNoConnection; otherwise a Cancel command is added, and the proceed timer starts when
     * proceedTime is set. The Graphics is stored for the drawing helpers, and an exception ends
     * the ad.
     */
    public final void paint(Graphics g) {
        graphics = g;
        try {
            if (!cancelShown && requestStartTime != 0L && System.currentTimeMillis() - requestStartTime > timeoutSeconds * 1000) {
                // When the ad has not loaded and viewMandatory is true, the timeout brings up the
                // connection handling. When viewMandatory is false, or the ad has already loaded,
                // the user gets a Cancel command.
                if (!adLoaded && (!config.containsKey("viewMandatory") || !config.get("viewMandatory").equals("false"))) {
                    if (!adLoaded && config.containsKey("viewMandatory") && config.get("viewMandatory").equals("true")) {
                        cancelShown = true;
                        requestStartTime = 0L;
                        handleNoConnection();
                    }
                } else {
                    cancelShown = true;
                    requestStartTime = 0L;
                    if (proceedSeconds != -1) {
                        cancelShownTime = System.currentTimeMillis();
                    }
                    if (touchScreen) {
                        cancelCommand = new Command(cancelLabel, Command.EXIT, 2);
                    } else {
                        cancelCommand = new Command(cancelLabel, Command.CANCEL, 2);
                    }
                    addCommand(cancelCommand);
                    setCommandListener(this);
                }
            }
            if (!cancelShown && requestStartTime != 0L && System.currentTimeMillis() - requestStartTime > timeoutSeconds * 1000) {
                cancelShown = true;
                requestStartTime = 0L;
                cancelShownTime = System.currentTimeMillis();
                cancelCommand = new Command(cancelLabel, Command.CANCEL, 2);
                addCommand(cancelCommand);
                setCommandListener(this);
            }
            switch (screenMode) {
                case 1:
                    // Text is re-wrapped only when width and height both differ from the last
                    // layout.
                    if (screenWidth != lastWidth && screenHeight != lastHeight) {
                        lastWidth = screenWidth;
                        lastHeight = screenHeight;
                        textLines = wrapText(adText);
                    }
                    graphics.setColor(textBackground);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawText();
                    drawHeader();
                    return;
                case 2:
                    // Until playback starts, the video screen shows the loading message.
                    if (!videoPlaying) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        drawLoading(loadingText);
                        return;
                    }
                    graphics.setColor(videoBackground);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    return;
                case 3:
                    if (!imageReady) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        drawLoading(loadingText);
                        return;
                    }
                    graphics.setColor(imageBackground);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawImage();
                    drawHeader();
                    break;
                case 4:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawLoading(loadingText);
                    return;
                default:
                    break;
            }
        } catch (Exception e) {
            finish(false);
        }
    }

    /**
     * Ends the current ad. The zone's cached response is dropped so the next showing fetches anew,
     * and the player and form are released. Without user action at start or mid, a flag makes the
     * UI thread hand control back to the host application. After a user action, or at end, the
     * static fallback is shown when configured; otherwise the display is cleared and the MIDlet
     * destroyed.
     */
    private void finish(boolean userAction) {
        String zoneKey = "zoneId";
        if (adCache.containsKey(config.get(zoneKey).toString())) {
            adCache.remove(config.get(zoneKey).toString());
        }
        if (!userAction && config.get("showAt").equals("start")) {
            finishAtStart = true;
        } else if (!userAction && config.get("showAt").toString().toLowerCase().equals("mid")) {
            finishAtMid = true;
        }
        try {
            if (player != null && player.getState() != Player.CLOSED) {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            }
            form = null;
            actionList = null;
            System.gc();
        } catch (Exception e) {
        }
        // A user action always exits the MIDlet here, even for ads shown at start.
        if (userAction || config.get("showAt").equals("end")) {
            // At end with position 2, the static ad follows unless it is reserved for failures and
            // an ad was received. Once the static ad is on screen, a further finish just returns.
            if (showAt.equals("end") && config.get("staticAdPosition").equals("2") && !userAction
                    && (config.get("staticAdOnlyOnFailure").equals("true") && !adReceived
                    || config.get("staticAdOnlyOnFailure").equals("false"))) {
                if (!staticAdShown) {
                    showStaticAd();
                }
                return;
            }
            Display.getDisplay(midlet).setCurrent(null);
            midlet.notifyDestroyed();
        }
    }

    /**
     * Sends the action's detail text as an SMS to the number in its data. notify-once URLs go out
     * before sending, and notify URLs only after send returns. Failures are ignored, and the
     * connection is closed either way.
     */
    private void sendSms(int index) {
        String detail = actions[index].get("detail").toString();
        notifyActionOnce();
        String number = actions[index].get("data").toString();
        String address = "sms://" + number;
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open(address);
            TextMessage message = (TextMessage) connection.newMessage("text");
            message.setPayloadText(detail);
            connection.send(message);
            notifyAction();
        } catch (Exception e) {
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Opens the given URL, or the action's data when url is null, through platformRequest after
     * queueing the action's notifications. A true result means MIDP needs the MIDlet to exit
     * before the request is served, so finish(true) closes it. An exception clears the click state
     * so the user can try again.
     */
    private void openUrl(int index, String url) {
        String target;
        if (url == null) {
            target = actions[index].get("data").toString();
        } else {
            target = url;
        }
        try {
            notifyActionOnce();
            notifyAction();
            if (midlet.platformRequest("" + target)) {
                finish(true);
            }
        } catch (Exception e) {
            clickTime = 0L;
            showClickAnimation = false;
            clickPending = false;
            commandPending = false;
            clickLocked = false;
        }
    }

    /**
     * Adds a URL to the notification batch unless demo mode is on or the URL is already waiting. A
     * non-null payload and a true showResponse replace the batch settings, but null or false never
     * clear them, so they hold until the worker's batch ends.
     */
    private void queueNotify(String payload, String url, boolean showResponse) {
        if (!staticDemo && !"false".equals(pendingNotifications.get(url))) {
            if (payload != null) {
                notifyPayload = payload;
            }
            if (showResponse) {
                notifyShowResponse = showResponse;
            }
            pendingNotifications.put(url, "false");
        }
    }

    /**
     * Runs action index, chosen by its type compared without case. voice call dials through
     * platformRequest with tel:, sms sends a text, ping queues the data URL with its response
     * shown, and wap opens the data URL. Other types do nothing; each branch sends its own
     * notifications.
     */
    private void performAction(int index) {
        currentAction = index;
        String type = actions[index].get("type").toString();
        if (type.toLowerCase().equals("voice call".toLowerCase())) {
            try {
                notifyActionOnce();
                notifyAction();
                if (midlet.platformRequest("tel:" + actions[index].get("data").toString())) {
                    finish(true);
                }
            } catch (Exception e) {
            }
            return;
        }
        if (type.toLowerCase().equals("sms".toLowerCase())) {
            sendSms(index);
            return;
        }
        if (type.toLowerCase().equals("ping".toLowerCase())) {
            if (actions[index].containsKey("data")) {
                String url = actions[index].get("data").toString().trim();
                notifyActionOnce();
                queueNotify(null, url, true);
                notifyPending = true;
            }
        } else if (type.toLowerCase().equals("wap".toLowerCase())) {
            openUrl(index, actions[index].get("data").toString());
        }
    }

    /**
     * Maps exclusive and multiple, in any case, to those ChoiceGroup types; anything else,
     * including empty, gives POPUP.
     */
    private void setChoiceType(String s) {
        if (s.toLowerCase().equals("exclusive".toLowerCase())) {
            choiceType = Choice.EXCLUSIVE;
            return;
        }
        if (s.toLowerCase().equals("multiple".toLowerCase())) {
            choiceType = Choice.MULTIPLE;
            return;
        }
        choiceType = Choice.POPUP;
    }

    /**
     * Maps time and date_time, in any case, to those DateField modes; every other value gives
     * DATE.
     */
    private void setDateType(String s) {
        if (!s.toLowerCase().equals("Date")) {
            if (s.toLowerCase().equals("Time".toLowerCase())) {
                dateMode = DateField.TIME;
                return;
            }
            if (s.toLowerCase().equals("Date_Time".toLowerCase())) {
                dateMode = DateField.DATE_TIME;
                return;
            }
        }
        dateMode = DateField.DATE;
    }

    /**
     * Maps the constraint names to TextField constraints, ignoring case; any, unknown or empty
     * names give ANY.
     */
    private void setInputConstraint(String s) {
        if (!s.toLowerCase().equals("any".toLowerCase())) {
            if (s.toLowerCase().equals("email".toLowerCase())) {
                textConstraints = TextField.EMAILADDR;
                return;
            }
            if (s.toLowerCase().equals("numeric".toLowerCase())) {
                textConstraints = TextField.NUMERIC;
                return;
            }
            if (s.toLowerCase().equals("phonenumber".toLowerCase())) {
                textConstraints = TextField.PHONENUMBER;
                return;
            }
            if (s.toLowerCase().equals("url".toLowerCase())) {
                textConstraints = TextField.URL;
                return;
            }
            if (s.toLowerCase().equals("decimal".toLowerCase())) {
                textConstraints = TextField.DECIMAL;
                return;
            }
            if (s.toLowerCase().equals("password".toLowerCase())) {
                textConstraints = TextField.PASSWORD;
                return;
            }
        }
        textConstraints = TextField.ANY;
    }

    /**
     * For the static ad, the size follows the screen width whatever s says: below 240 small, 480
     * and up large, medium in between. Otherwise small and large are read from s, and anything
     * else is medium.
     */
    private void setFontSize(String s) {
        if (staticAdShown) {
            if (screenWidth < 240) {
                fontSize = Font.SIZE_SMALL;
                return;
            }
            if (screenWidth < 240 || screenWidth >= 480) {
                if (screenWidth >= 480) {
                    fontSize = Font.SIZE_LARGE;
                    return;
                }
                fontSize = Font.SIZE_MEDIUM;
                return;
            }
        } else {
            if (s.toLowerCase().equals("small".toLowerCase())) {
                fontSize = Font.SIZE_SMALL;
                return;
            }
            if (!s.toLowerCase().equals("medium".toLowerCase()) && s.toLowerCase().equals("large".toLowerCase())) {
                fontSize = Font.SIZE_LARGE;
                return;
            }
        }
        fontSize = Font.SIZE_MEDIUM;
    }

    /**
     * system and proportional, in any case, select those faces; every other value, empty included,
     * gives MONOSPACE.
     */
    private void setFontFace(String s) {
        if (s.toLowerCase().equals("system".toLowerCase())) {
            fontFace = Font.FACE_SYSTEM;
            return;
        }
        if (!s.toLowerCase().equals("monospace".toLowerCase()) && s.toLowerCase().equals("proportional".toLowerCase())) {
            fontFace = Font.FACE_PROPORTIONAL;
            return;
        }
        fontFace = Font.FACE_MONOSPACE;
    }

    /**
     * Single names map directly. A comma list ORs its parts, so bold,italic gives STYLE_BOLD |
     * STYLE_ITALIC; unknown parts count as plain, and empty gives PLAIN.
     */
    private void setFontStyle(String s) {
        if (!s.toLowerCase().equals("plain".toLowerCase())) {
            if (s.toLowerCase().equals("bold".toLowerCase())) {
                fontStyle = Font.STYLE_BOLD;
                return;
            }
            if (s.toLowerCase().equals("italic".toLowerCase())) {
                fontStyle = Font.STYLE_ITALIC;
                return;
            }
            if (s.toLowerCase().equals("underlined".toLowerCase())) {
                fontStyle = Font.STYLE_UNDERLINED;
                return;
            }
            if (s.length() != 0) {
                String[] parts = split(s, ",");
                int combined = 0;
                for (int i = 0; i < parts.length; i++) {
                    int value = 0;
                    if (parts[i].toLowerCase().equals("plain".toLowerCase())) {
                        value = Font.STYLE_PLAIN;
                    }
                    if (parts[i].toLowerCase().equals("bold".toLowerCase())) {
                        value = Font.STYLE_BOLD;
                    }
                    if (parts[i].toLowerCase().equals("italic".toLowerCase())) {
                        value = Font.STYLE_ITALIC;
                    }
                    if (parts[i].toLowerCase().equals("underlined".toLowerCase())) {
                        value = Font.STYLE_UNDERLINED;
                    }
                    if (i == 0) {
                        combined = value;
                    } else {
                        combined |= value;
                    }
                }
                fontStyle = combined;
                return;
            }
        }
        fontStyle = Font.STYLE_PLAIN;
    }

    /**
     * Runs item number item of menu number menu. An action entry is performed. A render entry is
     * shown, after returning to the canvas and removing the action and skip commands, unless the
     * render is a form, which replaces the screen itself.
     */
    private void selectMenuItem(int menu, int item) {
        if (menus[menu][item].containsKey("action")) {
            performAction(((Integer) menus[menu][item].get("action")).intValue());
            return;
        }
        if (menus[menu][item].containsKey("render")) {
            int renderIndex = ((Integer) menus[menu][item].get("render")).intValue();
            if (!renders[renderIndex].get("type").equals("form")) {
                Display.getDisplay(midlet).setCurrent(this);
                removeCommand(actionCommand);
                removeCommand(skipCommand);
            }
            render(renderIndex);
        }
    }

    /**
     * Turns off all three display timers; -1 is the value drawText, drawImage and run treat as no
     * limit.
     */
    private void resetDurations() {
        videoDuration = -1;
        imageDuration = -1;
        textDuration = -1;
    }

    /**
     * Re-arms all three display timers from now with the adv's display-duration, when the user
     * returns from the action list or resumes a video. Without display-duration, the timers stay
     * as they are.
     */
    private void restartDurations() {
        if (advs[0].containsKey("display-duration")) {
            videoEndTime = System.currentTimeMillis();
            videoDuration = ((Integer) advs[0].get("display-duration")).intValue();
            imageShownTime = System.currentTimeMillis();
            imageDuration = ((Integer) advs[0].get("display-duration")).intValue();
            textShownTime = System.currentTimeMillis();
            textDuration = ((Integer) advs[0].get("display-duration")).intValue();
        }
    }

    /**
     * Turns a tap into the action command. On an image or text ad, only taps inside the ad's
     * bounds or the touch label count, edges included; on other screens any tap does. A hit sets
     * clickPending unless a click is locked, and always passes the action's label to handleKey.
     */
    protected final void pointerPressed(int x, int y) {
        boolean hit = false;
        if (hasActionCommand) {
            if (screenMode == 3 && adImage != null) {
                if (x >= adX && y >= adY && x <= adX + adImage.getWidth() && y <= adY + adImage.getHeight()
                        || x >= labelX && y >= labelY && x <= labelX + labelWidth && y <= labelY + labelHeight) {
                    hit = true;
                    if (!clickLocked) {
                        clickPending = true;
                    }
                }
            } else if (screenMode == 1 && textLines != null) {
                if (x >= adX && y >= adY && x <= adX + adWidth && y <= adY + adHeight
                        || x >= labelX && y >= labelY && x <= labelX + labelWidth && y <= labelY + labelHeight) {
                    hit = true;
                    if (!clickLocked) {
                        clickPending = true;
                    }
                }
            } else {
                hit = true;
                if (!clickLocked) {
                    clickPending = true;
                }
            }
        }
        if (hit) {
            // Passing the action command's label to handleKey makes the tap behave exactly like
            // the soft key.
            handleKey((Hashtable[]) advs[0].get("key"), actionCommand.getLabel());
        }
    }

    /**
     * Leaves the ad through the skip key. For ads at end whose skip key names an action, that
     * action runs first; then finish(false) follows.
     */
    private void skipAd() {
        if (advs[0].containsKey("key")) {
            Hashtable[] keys = (Hashtable[]) advs[0].get("key");
            if (config.get("showAt").equals("end") && keys[1].containsKey("action")) {
                performAction(((Integer) keys[1].get("action")).intValue());
                timeoutActionDone = true;
            }
        }
        finish(false);
    }

    /**
     * Returns to the action list when one was built, so closing a form or an info alert goes back
     * to the menu; otherwise the ad is skipped.
     */
    private void backToList() {
        if (actionList != null) {
            Display.getDisplay(midlet).setCurrent(actionList);
            return;
        }
        skipAd();
    }

    /**
     * Dispatches a command by its label text, ignoring case, in this order: Resume restarts a
     * paused video, Replay plays it again, the second or first only-first labels run that menu
     * entry directly, and the key's own label builds an implicit List of the menu's entries.
     * Running a menu entry that is an action ends the display timers and marks the timeout action
     * as done.
     */
    private void handleKey(Hashtable[] keys, String label) {
        if (resumeCommand != null && label.toLowerCase().equals(resumeCommand.getLabel().toLowerCase())) {
            try {
                restartDurations();
                // Only a player paused in PREFETCHED is restarted, and the action command comes
                // back in place of Resume.
                if (player != null && player.getState() == Player.PREFETCHED) {
                    player.start();
                    removeCommand(resumeCommand);
                    addCommand(actionCommand);
                }
            } catch (Exception e) {
                finish(false);
            }
            return;
        }
        if (renders[currentRender].get("type").equals("video") && label.toLowerCase().equals(replayLabel.toLowerCase())) {
            replayVideo();
            return;
        }
        if (label.toLowerCase().equals(secondActionLabel.toLowerCase())) {
            int menu = ((Integer) keys[0].get("menu")).intValue();
            selectMenuItem(menu, 1);
            if (menus[menu][1].containsKey("action")) {
                resetDurations();
                timeoutActionDone = true;
            }
            return;
        }
        if (label.toLowerCase().equals(firstActionLabel.toLowerCase())) {
            // A locked click ignores repeats; clickTime starts the lock timer checked in run.
            if (!clickLocked) {
                firstActionDone = true;
                animFrame = 0;
                clickTime = System.currentTimeMillis();
                int menu = ((Integer) keys[0].get("menu")).intValue();
                selectMenuItem(menu, 0);
                if (menus[menu][0].containsKey("action")) {
                    resetDurations();
                    timeoutActionDone = true;
                }
            }
        } else if (keys[0].containsKey("label") && label.toLowerCase().equals(keys[0].get("label").toString().toLowerCase())) {
            try {
                if (!keys[0].containsKey("menu")) {
                    return;
                }
                int menu = ((Integer) keys[0].get("menu")).intValue();
                int renderIndex = currentRender;
                if (renders[renderIndex].get("type").equals("video")) {
                    try {
                        if (player != null && player.getState() == Player.STARTED) {
                            player.stop();
                        }
                    } catch (Exception e) {
                        finish(false);
                    }
                }
                // The list is built for video, or for menus with other than one entry; a
                // single-entry non-video menu does nothing here.
                if (renders[renderIndex].get("type").equals("video") || menus[menu].length != 1) {
                    actionList = null;
                    actionList = new List("Select Action", Choice.IMPLICIT);
                    listIndexes = null;
                    if (renders[currentRender].get("type").equals("video")) {
                        // Video needs a slot for the Replay row. For entries action 0, render 2
                        // (the current one) and action 1, the rows are action 0, action 1 and
                        // Replay, mapped to 0, 2 and -1.
                        listIndexes = new int[menus[menu].length + 1];
                    } else {
                        listIndexes = new int[menus[menu].length];
                    }
                    int count = 0;
                    for (int i = 0; i < menus[menu].length; i++) {
                        if (menus[menu][i].containsKey("action")) {
                            int action = ((Integer) menus[menu][i].get("action")).intValue();
                            listIndexes[count] = i;
                            actionList.append(actions[action].get("label").toString(), null);
                            count++;
                        } else if (menus[menu][i].containsKey("render")) {
                            int target = ((Integer) menus[menu][i].get("render")).intValue();
                            // The render on screen is left out of its own menu.
                            if (currentRender != target) {
                                listIndexes[count] = i;
                                actionList.append(renders[target].get("label").toString(), null);
                                count++;
                            }
                        }
                    }
                    if (renders[currentRender].get("type").equals("video")) {
                        listIndexes[count] = -1;
                        if (renders[currentRender].containsKey("replay")) {
                            actionList.append(renders[currentRender].get("replay").toString(), null);
                        } else {
                            actionList.append("Replay", null);
                        }
                    }
                    if (keys[0].containsKey("style")) {
                        int styleIndex = ((Integer) keys[0].get("style")).intValue();
                        if (styles[styleIndex].containsKey("font-face")) {
                            setFontFace((String) styles[styleIndex].get("font-face"));
                        } else {
                            setFontFace("");
                        }
                        if (styles[styleIndex].containsKey("font-style")) {
                            setFontStyle((String) styles[styleIndex].get("font-style"));
                        } else {
                            setFontStyle("");
                        }
                        if (styles[styleIndex].containsKey("font-size")) {
                            setFontSize((String) styles[styleIndex].get("font-size"));
                        } else {
                            setFontSize("");
                        }
                        Font font = Font.getFont(fontFace, fontStyle, fontSize);
                        for (int i = 0; i < actionList.size(); i++) {
                            actionList.setFont(i, font);
                        }
                    }
                    if (advs[0].containsKey("cancel")) {
                        listCancelLabel = advs[0].get("cancel").toString();
                    }
                    actionList.addCommand(new Command(listCancelLabel, Command.BACK, 2));
                    if (advs[0].containsKey("select")) {
                        selectLabel = advs[0].get("select").toString();
                    }
                    // In an IMPLICIT list the select command fires when an item is chosen; its
                    // label is what commandAction matches.
                    actionList.setSelectCommand(new Command(selectLabel, Command.OK, 1));
                    actionList.setCommandListener(this);
                    Display.getDisplay(midlet).setCurrent(actionList);
                }
            } catch (Exception e) {
                finish(false);
            }
        }
    }

    /**
     * Handles commands from the canvas, the action list, forms and alerts, telling them apart by
     * displayable and by label text. A skip on the static ad leads to the request, the host
     * application or exit, depending on staticAdPosition and showAds. List commands resume the ad
     * or run the chosen entry, and canvas commands cancel, skip or go to handleKey. Form commands
     * submit or close, and the connection alert offers exit, retry and help.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // While the static ad is up, its skip command is handled apart from the normal ad
        // commands.
        if (staticAdShown && command == skipCommand) {
            staticAdShown = false;
            removeCommand(resumeCommand);
            removeCommand(actionCommand);
            removeCommand(skipCommand);
            removeCommand(cancelCommand);
            imageReady = false;
            adImage = null;
            String positionKey = "staticAdPosition";
            // showAds false ends the session after the static ad: at start by starting the host
            // application, at end by exiting.
            if (config.containsKey("showAds") && config.get("showAds").equals("false") && showAt.equals("start")) {
                ((MainMidlet) midlet).constructorMainApp();
                ((MainMidlet) midlet).startMainApp();
                return;
            }
            if (config.containsKey("showAds") && config.get("showAds").equals("false") && showAt.equals("end")) {
                Display.getDisplay(midlet).setCurrent(null);
                midlet.notifyDestroyed();
                return;
            }
            // Position 1 means the static ad came first, so the network ad follows; position 2
            // means it was the fallback, so the application starts or exits.
            if (config.get(positionKey).equals("1")) {
                startRequest();
                return;
            }
            if (config.get(positionKey).equals("2")) {
                if (showAt.equals("start")) {
                    ((MainMidlet) midlet).constructorMainApp();
                    ((MainMidlet) midlet).startMainApp();
                    return;
                }
                if (showAt.equals("end")) {
                    Display.getDisplay(midlet).setCurrent(null);
                    midlet.notifyDestroyed();
                }
            }
            return;
        }
        // Marks a soft-key press for the 1 s lock in run.
        if (!clickLocked) {
            commandPending = true;
        }
        String label = command.getLabel();
        if (displayable.equals(actionList)) {
            if (label.toLowerCase().equals(listCancelLabel.toLowerCase())) {
                int renderIndex = currentRender;
                // Backing out of the list re-arms the display timers and returns to the ad; a
                // video resumes playing.
                restartDurations();
                if (!renders[renderIndex].get("type").equals("video")) {
                    Display.getDisplay(midlet).setCurrent(this);
                    return;
                }
                try {
                    if (player == null) {
                        return;
                    }
                    if (player.getState() != Player.PREFETCHED) {
                        Display.getDisplay(midlet).setCurrent(this);
                        player.start();
                        return;
                    }
                    // A video stopped near its end is set back to 60 ms before the end, in MMAPI
                    // microseconds, before it plays on.
                    if (videoStoppedNearEnd) {
                        if (player.getDuration() != Player.TIME_UNKNOWN) {
                            player.setMediaTime(player.getDuration() - 60000L);
                        }
                        videoStoppedNearEnd = false;
                    }
                    Display.getDisplay(midlet).setCurrent(this);
                    player.start();
                } catch (Exception e) {
                    try {
                        Display.getDisplay(midlet).setCurrent(this);
                        player.start();
                    } catch (Exception e1) {
                        finish(false);
                    }
                }
            } else if (label.toLowerCase().equals(selectLabel.toLowerCase())) {
                resetDurations();
                Hashtable[] keys = (Hashtable[]) advs[0].get("key");
                // The selected row maps through listIndexes to a menu item, with -1 meaning
                // Replay.
                int item = listIndexes[actionList.getSelectedIndex()];
                if (item == -1) {
                    replayVideo();
                    return;
                }
                int menu = ((Integer) keys[0].get("menu")).intValue();
                if (keys[0].containsKey("menu")) {
                    selectMenuItem(menu, item);
                }
            }
            return;
        }
        if (displayable instanceof Canvas) {
            // Cancel during a slow request ends the ad.
            if (cancelShown && label.toLowerCase().equals(cancelLabel.toLowerCase())) {
                removeCommand(cancelCommand);
                cancelShown = false;
                requestStartTime = 0L;
                finish(false);
                return;
            }
            Hashtable[] keys = (Hashtable[]) advs[0].get("key");
            String skipText = "";
            if (!config.get("showAt").toString().toLowerCase().equals("start")
                    && !config.get("showAt").toString().toLowerCase().equals("mid")) {
                if (config.get("showAt").toString().toLowerCase().equals("end")) {
                    skipText = exitAdLabel;
                }
            } else {
                skipText = skipLabel;
            }
            // The skip label is recomputed from showAt and matched only when the key has a skip
            // entry.
            if (keys.length == 2 && label.toLowerCase().equals(skipText.toLowerCase())) {
                skipAd();
                return;
            }
            handleKey(keys, label);
            return;
        }
        if (displayable.equals(form)) {
            if (label.toLowerCase().equals(submitLabel.toLowerCase())) {
                String url = renders[currentRender].get("data").toString().trim();
                Hashtable[] elements = (Hashtable[]) renders[currentRender].get("form-elements");
                // Form data is built as label:value pairs joined by |. Choice values are joined by
                // commas and dates use Date.toString, so two fields give Name:abc|Color:Red,Blue.
                String result = "";
                for (int i = 0; i < form.size(); i++) {
                    if (i != 0) {
                        result = result + "|";
                    }
                    Item item = form.get(i);
                    if (item instanceof TextField) {
                        TextField textField = (TextField) item;
                        // Labels come from the form element at the same index as the form item.
                        result = result + elements[i].get("label") + ":" + textField.getString();
                        if (elements[i].containsKey("is-required")
                                && elements[i].get("is-required").toString().toLowerCase().equals("true")
                                && textField.getString().length() == 0) {
                            if (elements[i].containsKey("error-message")) {
                                showAlert("Error", elements[i].get("error-message").toString(), AlertType.ERROR);
                            } else {
                                showAlert("Error", "Please Enter " + elements[i].get("label"), AlertType.ERROR);
                            }
                        }
                    } else if (item instanceof ChoiceGroup) {
                        result = result + elements[i].get("label") + ":";
                        ChoiceGroup choiceGroup = (ChoiceGroup) item;
                        boolean[] selected = new boolean[choiceGroup.size()];
                        choiceGroup.getSelectedFlags(selected);
                        boolean anySelected = false;
                        for (int j = 0; j < selected.length; j++) {
                            if (selected[j]) {
                                if (!anySelected) {
                                    anySelected = true;
                                    result = result + choiceGroup.getString(j);
                                } else {
                                    result = result + "," + choiceGroup.getString(j);
                                }
                            }
                        }
                        if (elements[i].containsKey("is-required")
                                && elements[i].get("is-required").toString().toLowerCase().equals("true") && !anySelected) {
                            if (elements[i].containsKey("error-message")) {
                                showAlert("Error", elements[i].get("error-message").toString(), AlertType.ERROR);
                            } else {
                                showAlert("Error", "Please Enter " + elements[i].get("label"), AlertType.ERROR);
                            }
                        }
                    } else if (item instanceof DateField) {
                        DateField dateField = (DateField) item;
                        result = result + elements[i].get("label") + ":" + dateField.getDate();
                        if (elements[i].containsKey("is-required")
                                && elements[i].get("is-required").toString().toLowerCase().equals("true")
                                && dateField.getDate() == null) {
                            if (elements[i].containsKey("error-message")) {
                                showAlert("Error", elements[i].get("error-message").toString(), AlertType.ERROR);
                            } else {
                                showAlert("Error", "Please Enter " + elements[i].get("label"), AlertType.ERROR);
                            }
                        }
                    }
                }
                // Missing required fields block the submission; the flag is then cleared so the
                // next submit checks again.
                if (!errorShown) {
                    // The form text is posted to the render's data URL, with the response shown.
                    queueNotify(result, url, true);
                    notifyPending = true;
                }
                errorShown = false;
                return;
            }
            if (label.toLowerCase().equals(closeLabel.toLowerCase())) {
                backToList();
            }
            return;
        }
        // Dismissing the info alert returns to the action list or skips the ad.
        if (displayable.equals(infoAlert)) {
            backToList();
            return;
        }
        if (displayable instanceof Alert && connectionAlertShown) {
            if (label.toLowerCase().equals(exitLabel.toLowerCase())) {
                Display.getDisplay(midlet).setCurrent(null);
                midlet.notifyDestroyed();
                return;
            }
            // Retry clears the alert state and asks the worker to run requestAds again.
            if (label.toLowerCase().equals(retryLabel.toLowerCase())) {
                connectionAlertShown = false;
                cancelShown = false;
                requestStartTime = 0L;
                removeCommand(cancelCommand);
                Display.getDisplay(midlet).setCurrent(this);
                fetchRequested = true;
                return;
            }
            if (label.toLowerCase().equals(helpLabel.toLowerCase())) {
                try {
                    // Help opens a help page through platformRequest and closes the MIDlet when
                    // the platform requires it.
                    if (midlet.platformRequest("http://www.ads.example/gprshelp.php")) {
                        midlet.notifyDestroyed();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    // Stores the server's x-vserv-* response headers so they are sent with the next request
    private void saveServerParams(HttpConnection connection) {
        int headerIndex = 0;
        int recordIndex = 0;
        String key = "";
        try {
            paramStore = RecordStore.openRecordStore("X_VSERV_PARAMETERS", true);
            int numRecords = paramStore.getNumRecords();
            // Header keys are walked by index until getHeaderFieldKey returns null; the null key
            // throws inside the inner try, which lets the loop end.
            while (key != null) {
                key = connection.getHeaderFieldKey(headerIndex);
                try {
                    if ((key.startsWith("x-vserv-") || key.startsWith("X-VSERV-")) && !key.equals("X-VSERV-CONTEXT")
                            && !key.equals("x-vserv-context")) {
                        String headerField = connection.getHeaderField(key);
                        byte[] bytes = (key.trim() + ":" + headerField.trim()).getBytes();
                        // Existing records are overwritten from id 1 upward before new ones are
                        // added, keeping one header per record as name:value.
                        if (recordIndex < numRecords) {
                            paramStore.setRecord(recordIndex + 1, bytes, 0, bytes.length);
                        } else {
                            paramStore.addRecord(bytes, 0, bytes.length);
                        }
                        recordIndex++;
                    }
                } catch (Exception e) {
                }
                headerIndex++;
            }
            paramStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Replays each stored name:value record as a request header on the connection; the text before
     * the first colon is the name. Record store errors are printed, and the request goes on
     * without the headers.
     */
    private void applyServerParams(HttpConnection connection) {
        try {
            paramStore = RecordStore.openRecordStore("X_VSERV_PARAMETERS", true);
            RecordEnumeration records = paramStore.enumerateRecords(null, null, false);
            if (records.numRecords() > 0) {
                for (int i = 0; i < records.numRecords(); i++) {
                    String record = new String(records.nextRecord());
                    String name = record.substring(0, record.indexOf(":"));
                    String value = record.substring(record.indexOf(":") + 1);
                    try {
                        connection.setRequestProperty(name.trim(), value.trim());
                    } catch (IOException e) {
                    }
                }
            }
            records.destroy();
            paramStore.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears click, menu-label and video state and releases any player, form and list before a new
     * ad, so that nothing from an earlier showing carries over.
     */
    private void resetState() {
        firstActionLabel = "";
        firstActionDone = false;
        secondActionLabel = "";
        clickPending = false;
        clickLocked = false;
        commandPending = false;
        clickTime = 0L;
        videoPlaying = false;
        videoStoppedNearEnd = false;
        videoEndTime = 0L;
        try {
            if (player != null && player.getState() != Player.CLOSED) {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            }
            form = null;
            actionList = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Opens or creates the store named by settingsStoreName; failures are ignored, leaving
     * settingsStore as it was.
     */
    private void openSettings() {
        try {
            settingsStore = RecordStore.openRecordStore(settingsStoreName, true);
        } catch (Exception e) {
        }
    }

    private void closeSettings() {
        try {
            settingsStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Appends a record; in an empty store this becomes record 1, which readSetting and setSetting
     * use.
     */
    private void addSetting(String value) {
        byte[] bytes = value.getBytes();
        try {
            settingsStore.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
        }
    }

    /**
     * Writes the value over record 1.
     */
    private void setSetting(String value, int recordId) {
        byte[] bytes = value.getBytes();
        try {
            settingsStore.setRecord(1, bytes, 0, bytes.length);
        } catch (Exception e) {
        }
    }

    /**
     * Reads record 1 as a string, growing the 5-byte buffer when the record is larger; failures
     * give an empty string.
     */
    private String readSetting(int recordId) {
        String value = "";
        try {
            byte[] data = new byte[5];
            for (int i = 1; i < 2; i++) {
                if (settingsStore.getRecordSize(1) > data.length) {
                    data = new byte[settingsStore.getRecordSize(1)];
                }
                int length = settingsStore.getRecord(1, data, 0);
                value = new String(data, 0, length);
            }
        } catch (Exception e) {
        }
        return value;
    }
}
