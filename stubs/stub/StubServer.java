/*
 * Stand-in server for every HTTP host that ImageEffect reaches (the ad host and its own .example
 * hosts). The program runs with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>, so its
 * requests come here whatever host they name; the path chooses the answer:
 *   /delivery/adapi.php  the ad request (POST zoneid, showat): answers the ad JSON file
 *   /media/NAME          a file from the ad file's folder (images, videos the ads name)
 *   /social/me           the social lookup: the profile of the accessToken, from the profiles file
 *   /upload              a multipart upload: stores the file in the upload folder
 *   /like                a like: answers "liked"
 *   anything else        a notification, ping or form post: logged, answered with what it got
 * Usage: java stub.StubServer PORT AD_JSON PROFILES UPLOAD_FOLDER
 */
package stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StubServer {
    private final HttpServer server;
    private final File adFile;
    private final Properties profiles = new Properties();
    private final File uploadFolder;
    private int uploads;
    /** Whether the answers say their length; without it they come chunked, as from a streaming server. */
    public volatile boolean sendLengths = true;

    public StubServer(int port, File adFile, File profilesFile, File uploadFolder) throws IOException {
        this.adFile = adFile;
        this.uploadFolder = uploadFolder;
        InputStream in = new FileInputStream(profilesFile);
        try {
            profiles.load(in);
        } finally {
            in.close();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]),
                new File(args[3]));
        server.start();
        log("listening on 127.0.0.1:" + server.port() + ", ad " + args[1]);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            Hashtable query = parameters(exchange.getRequestURI().getRawQuery());
            if (path.equals("/delivery/adapi.php")) {
                Hashtable form = parameters(new String(body, "ISO-8859-1"));
                log("ad request zoneid=" + form.get("zoneid") + " showat=" + form.get("showat"));
                send(exchange, 200, "application/json", Files.readAllBytes(adFile.toPath()));
            } else if (path.startsWith("/media/")) {
                File file = new File(adFile.getParentFile(), path.substring("/media/".length()));
                log("media " + file.getName() + (file.isFile() ? "" : " (missing)"));
                if (file.isFile()) {
                    send(exchange, 200, mediaType(file.getName()), Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "text/plain", "not found".getBytes());
                }
            } else if (path.equals("/social/me")) {
                social(exchange, (String) query.get("accessToken"));
            } else if (path.equals("/upload")) {
                upload(exchange, body);
            } else if (path.equals("/like")) {
                log("like from user " + query.get("user"));
                send(exchange, 200, "text/plain", "liked".getBytes());
            } else {
                String data = (String) parameters(new String(body, "ISO-8859-1")).get("data");
                log("hit " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                        + (data == null ? "" : " data=" + data));
                send(exchange, 200, "text/plain", ("Received " + (data == null ? path : data)).getBytes("UTF-8"));
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * Answers the profile of a known token, {"response":{"success":true,"social":{"me":{...}}}}, and
     * an unsuccessful answer for an unknown or empty one.
     */
    private void social(HttpExchange exchange, String token) throws IOException {
        String profile = token == null || token.length() == 0 ? null : profiles.getProperty(token);
        log("social lookup token=" + token + (profile == null ? " (unknown)" : " user " + profile));
        String json;
        if (profile == null) {
            json = "{\"response\":{\"success\":false,\"social\":{\"message\":\"Unknown access token\"}}}";
        } else {
            int comma = profile.indexOf(',');
            json = "{\"response\":{\"success\":true,\"social\":{\"me\":{\"id\":\"" + profile.substring(0, comma)
                    + "\",\"name\":\"" + profile.substring(comma + 1) + "\"}}}}";
        }
        send(exchange, 200, "application/json", json.getBytes("UTF-8"));
    }

    /**
     * Stores the file parts of a multipart/form-data body as "N-filename" in the upload folder.
     */
    private void upload(HttpExchange exchange, byte[] body) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + "boundary=".length()))
                .getBytes("ISO-8859-1");
        Hashtable fields = new Hashtable();
        StringBuffer stored = new StringBuffer();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, "ISO-8859-1");
            int contentStart = headersEnd + 4;
            int contentLength = next - 2 - contentStart;
            String fileName = attribute(headers, "filename");
            if (fileName == null) {
                fields.put(attribute(headers, "name"), new String(body, contentStart, contentLength, "UTF-8"));
            } else {
                uploadFolder.mkdirs();
                File file = new File(uploadFolder, ++uploads + "-" + new File(fileName).getName());
                OutputStream out = new FileOutputStream(file);
                try {
                    out.write(body, contentStart, contentLength);
                } finally {
                    out.close();
                }
                stored.append(file.getName()).append(' ');
                log("stored " + file.getPath() + " (" + contentLength + " bytes)");
            }
            at = next;
        }
        log("upload fields " + fields);
        send(exchange, 200, "text/plain", ("stored " + stored).trim().getBytes("UTF-8"));
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf(" " + name + "=\"");
        if (at < 0) {
            at = headers.indexOf(";" + name + "=\"");
        }
        if (at < 0) {
            return null;
        }
        int start = at + name.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = from; i + part.length <= data.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads "a=1&b=2" with %XX escapes; null gives none.
     */
    private static Hashtable parameters(String text) throws IOException {
        Hashtable values = new Hashtable();
        if (text == null) {
            return values;
        }
        String[] pairs = text.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int equals = pairs[i].indexOf('=');
            if (equals > 0) {
                values.put(pairs[i].substring(0, equals), decode(pairs[i].substring(equals + 1)));
            }
        }
        return values;
    }

    private static String decode(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%' && i + 2 < text.length()) {
                bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                bytes.write(c);
            }
        }
        return bytes.toString("UTF-8");
    }

    private static String mediaType(String name) {
        if (name.endsWith(".png")) {
            return "image/png";
        }
        if (name.endsWith(".jpg")) {
            return "image/jpeg";
        }
        if (name.endsWith(".3gp")) {
            return "video/3gpp";
        }
        return name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }

    private void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, sendLengths ? body.length : 0);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static void log(String message) {
        System.out.println("[stub server] " + message);
    }
}
