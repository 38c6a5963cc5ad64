/*
 * Stand-in for Dropbox's API servers (they can't be reached here): once installed, https requests
 * to api.dropboxapi.com and content.dropboxapi.com are answered in this JVM from files kept in
 * memory, for the routes the app's Dropbox SDK calls make: files/get_metadata, files/delete,
 * files/upload and files/download. Any other https host goes to the JDK's own handler. Tests and
 * runs install it before they start the app, and seed or read the folder with put and get.
 */
package standin.dropbox;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class DropboxApiStandIn {

    private static final String API_HOST = "api.dropboxapi.com";
    private static final String CONTENT_HOST = "content.dropboxapi.com";

    private static final Map<String, StoredFile> FILES = new ConcurrentHashMap<>();
    private static final AtomicLong REVISIONS = new AtomicLong(0x100000000L);
    private static boolean installed;

    private DropboxApiStandIn() {
    }

    private static final class StoredFile {
        final byte[] data;
        final String rev = String.format("%09x", REVISIONS.incrementAndGet());
        final String modified;

        StoredFile(byte[] data) {
            this.data = data;
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            modified = format.format(new Date());
        }
    }

    /**
     * Puts the stand-in in place of the two API hosts; later calls do nothing, since the JVM takes
     * one URL handler factory only.
     */
    public static synchronized void install() throws IOException {
        if (installed) {
            return;
        }
        // Made before installing, so it keeps the JDK's own https handler for other hosts.
        final URL jdkHttps = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return openConnection(u, Proxy.NO_PROXY);
            }

            @Override
            protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
                if (API_HOST.equals(u.getHost()) || CONTENT_HOST.equals(u.getHost())) {
                    return new Connection(u);
                }
                return new URL(jdkHttps, u.toString()).openConnection(proxy);
            }
        } : null);
        installed = true;
    }

    /** Stores a file, as an upload would; paths are case-insensitive. */
    public static void put(String path, byte[] data) {
        FILES.put(path.toLowerCase(Locale.ROOT), new StoredFile(data));
    }

    /** The file's bytes, or null when there is no such file. */
    public static byte[] get(String path) {
        StoredFile file = FILES.get(path.toLowerCase(Locale.ROOT));
        return file == null ? null : file.data;
    }

    /** Empties the folder. */
    public static void clear() {
        FILES.clear();
    }

    private static final class Connection extends HttpURLConnection {

        private final ByteArrayOutputStream requestBody = new ByteArrayOutputStream();
        private final Map<String, List<String>> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        private byte[] responseBody;

        Connection(URL url) {
            super(url);
        }

        @Override
        public OutputStream getOutputStream() {
            return requestBody;
        }

        @Override
        public int getResponseCode() throws IOException {
            answer();
            return responseCode;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            if (getResponseCode() >= 400) {
                throw new IOException("Status " + responseCode);
            }
            return new ByteArrayInputStream(responseBody);
        }

        @Override
        public InputStream getErrorStream() {
            return responseCode >= 400 ? new ByteArrayInputStream(responseBody) : null;
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            return responseHeaders;
        }

        @Override
        public String getHeaderField(String name) {
            List<String> values = responseHeaders.get(name);
            return values == null ? null : values.get(0);
        }

        @Override
        public void connect() {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        /** Works out the answer once, after the request body has been written. */
        private void answer() throws IOException {
            if (responseBody != null) {
                return;
            }
            // No Authorization header is checked here; Dropbox itself answers 401 to a request
            // without a valid access token.
            String route = url.getPath();
            String argument = route.equals("/2/files/upload") || route.equals("/2/files/download")
                    ? getRequestProperty("Dropbox-API-Arg")
                    : new String(requestBody.toByteArray(), StandardCharsets.UTF_8);
            String path = pathOf(argument).toLowerCase(Locale.ROOT);
            StoredFile file = FILES.get(path);
            switch (route) {
                case "/2/files/upload":
                    // Each upload replaces whatever is at the path and ignores the write mode and
                    // client_modified in Dropbox-API-Arg. Dropbox itself honours both, and its
                    // default add mode answers 409 with a conflict when a different file is
                    // already there.
                    file = new StoredFile(requestBody.toByteArray());
                    FILES.put(path, file);
                    respond(200, metadata(path, file));
                    break;
                case "/2/files/get_metadata":
                case "/2/files/download":
                case "/2/files/delete":
                    // Folders are not modelled: get_metadata on a folder path answers not_found
                    // here, where Dropbox returns folder metadata.
                    if (file == null) {
                        String tag = route.equals("/2/files/delete") ? "path_lookup" : "path";
                        respond(409, "{\"error_summary\":\"" + tag + "/not_found/\",\"error\":{\".tag\":\""
                                + tag + "\",\"" + tag + "\":{\".tag\":\"not_found\"}}}");
                    } else if (route.equals("/2/files/download")) {
                        responseHeaders.put("Dropbox-API-Result", Collections.singletonList(metadata(path, file)));
                        respond(200, null);
                        responseBody = file.data;
                    } else {
                        if (route.equals("/2/files/delete")) {
                            FILES.remove(path);
                        }
                        respond(200, metadata(path, file));
                    }
                    break;
                default:
                    respond(404, "{\"error_summary\":\"unknown route\"}");
            }
        }

        private void respond(int code, String json) {
            responseCode = code;
            responseMessage = code == 200 ? "OK" : "Error";
            responseBody = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
            responseHeaders.put("Content-Type", Collections.singletonList(
                    json == null ? "application/octet-stream" : "application/json"));
        }
    }

    /** The top-level "path" of a JSON argument. */
    private static String pathOf(String json) throws IOException {
        try (JsonParser parser = new JsonFactory().createParser(json)) {
            parser.nextToken();
            while (parser.nextToken() == JsonToken.FIELD_NAME) {
                String name = parser.getCurrentName();
                parser.nextToken();
                if ("path".equals(name)) {
                    return parser.getText();
                }
                parser.skipChildren();
            }
        }
        throw new IOException("No path in " + json);
    }

    private static String metadata(String path, StoredFile file) {
        // name, path_lower and path_display all come from the lower-cased path, whereas Dropbox
        // keeps the uploaded casing in name and path_display.
        return "{\".tag\":\"file\",\"name\":" + quote(path.substring(path.lastIndexOf('/') + 1))
                + ",\"id\":\"id:" + file.rev + "\",\"client_modified\":\"" + file.modified
                + "\",\"server_modified\":\"" + file.modified + "\",\"rev\":\"" + file.rev
                + "\",\"size\":" + file.data.length + ",\"path_lower\":" + quote(path)
                + ",\"path_display\":" + quote(path) + "}";
    }

    /** A JSON string; anything but printable ASCII is escaped, so it also fits in a header. */
    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }
}
