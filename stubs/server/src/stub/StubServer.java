/*
 * Stub groupware server: a small working replacement for the servers the app talks to (the portal
 * with its /nmobile/... services and pages, the quality system's isUser, the help desk's isUser
 * and the work body pages). It keeps its state in memory, loaded from the seed files in
 * stubs/server/data, and answers in the portal's envelope. See README.md, "Stand-ins".
 *
 * Usage: java stub.StubServer <ip> <data dir> <keystore.p12>
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    /** The portal's address, used in the file, photo and page addresses the server hands out. */
    public static final String PORTAL = "https://portal.corp.example";

    /** What a call that answers ServiceResponse<Void> returns. */
    public static final Object VOID = new Object();

    public static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    public static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    public static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(LocalDateTime.class, new DateTimeAdapter())
            .disableHtmlEscaping()
            .create();

    static Path dataDir;

    private static final Map<String, Route> routes = new HashMap<>();
    private static final List<Runnable> loaders = new ArrayList<>();
    /** Calls whose next request gets a bare 503 (no body, no content type), as an outage gives; set by tests. */
    private static final java.util.Set<String> failing = new java.util.HashSet<>();
    private static final SecureRandom random = new SecureRandom();

    public interface Handler {
        Object handle(Req r) throws Exception;
    }

    private static class Route {
        final boolean auth;
        final Handler handler;

        Route(boolean auth, Handler handler) {
            this.auth = auth;
            this.handler = handler;
        }
    }

    /** A business error: answered as the envelope's Code (0 refused with a message, -1 invalid entry). */
    public static class Fail extends Exception {
        final int code;

        public Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** An answer outside the envelope: a page, an image, a file or a plain JSON body. */
    public static class Raw {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        public Raw(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Raw html(String html) {
            return new Raw(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        public static Raw json(Object value) {
            return new Raw(200, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        }

        public Raw header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** An uploaded file part. */
    public static class Part {
        public final String fileName;
        public final byte[] bytes;

        Part(String fileName, byte[] bytes) {
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    /** One request: its form, query and multipart text fields (names without case), JSON body and files. */
    public static class Req {
        public final String method;
        public final String path;
        public final Map<String, List<String>> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public final List<Map.Entry<String, Part>> files = new ArrayList<>();
        public JsonObject json;
        public Directory.Session session;

        Req(String method, String path) {
            this.method = method;
            this.path = path;
        }

        void add(String name, String value) {
            params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }

        /** The first value of a field, from the form, the query, a multipart part or the JSON body; null if absent. */
        public String p(String name) {
            List<String> values = params.get(name);
            if (values != null && !values.isEmpty()) {
                return values.get(0);
            }
            if (json != null) {
                for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                    if (e.getKey().equalsIgnoreCase(name) && e.getValue().isJsonPrimitive()) {
                        return e.getValue().getAsString();
                    }
                }
            }
            return null;
        }

        /** The value of a field, or "" if absent. */
        public String s(String name) {
            String value = p(name);
            return value == null ? "" : value;
        }

        public List<String> all(String name) {
            List<String> values = params.get(name);
            return values == null ? new ArrayList<>() : values;
        }

        public int i(String name, int def) {
            String value = p(name);
            try {
                return value == null || value.isEmpty() ? def : Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        public boolean b(String name) {
            String value = p(name);
            return "true".equalsIgnoreCase(value) || "1".equals(value);
        }

        /** The JSON body read as the given class. */
        public <T> T body(Class<T> type) {
            return GSON.fromJson(json == null ? new JsonObject() : json, type);
        }

        public Directory.User user() {
            return session.user;
        }
    }

    /** Adds a call that needs a valid LoginKey (Code -2 otherwise). */
    public static void auth(String path, Handler handler) {
        routes.put(path.toLowerCase(), new Route(true, handler));
    }

    /** Adds a call that needs no LoginKey. */
    public static void open(String path, Handler handler) {
        routes.put(path.toLowerCase(), new Route(false, handler));
    }

    /** Adds a loader that reads an area's seed data; all run at start and on /stub/reset. */
    public static void onLoad(Runnable loader) {
        loaders.add(loader);
        loader.run();
    }

    /** Reads a seed file of the data folder. */
    public static <T> T seed(String file, Type type) {
        try (Reader reader = Files.newBufferedReader(dataDir.resolve(file), StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, type);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String newKey() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static String fmt(LocalDateTime time) {
        return time == null ? null : time.format(DATETIME);
    }

    /** Parses "yyyy-MM-dd", "yyyy-MM-dd HH:mm[:ss]" or "yyyy-MM-ddTHH:mm[:ss]"; null for null or "". */
    public static LocalDateTime parseTime(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        String v = value.trim().replace(' ', 'T');
        if (v.length() == 10) {
            return LocalDate.parse(v).atStartOfDay();
        }
        return LocalDateTime.parse(v.length() == 16 ? v + ":00" : v.substring(0, 19));
    }

    /**
     * Seed dates: absolute ("2026-12-01T09:00:00") or relative to today ("today", "today-3 09:30",
     * "today+1 14:00"), so that the seed data stays current.
     */
    static class DateTimeAdapter extends TypeAdapter<LocalDateTime> {
        private static final Pattern RELATIVE = Pattern.compile("today([+-]\\d+)?(?: (\\d{1,2}:\\d{2}))?");

        @Override
        public void write(JsonWriter out, LocalDateTime value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(value.format(DATETIME));
            }
        }

        @Override
        public LocalDateTime read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            String value = in.nextString();
            Matcher m = RELATIVE.matcher(value);
            if (m.matches()) {
                LocalDate day = LocalDate.now().plusDays(m.group(1) == null ? 0 : Integer.parseInt(m.group(1)));
                return day.atTime(m.group(2) == null ? LocalTime.MIDNIGHT : LocalTime.parse(m.group(2).length() == 4 ? "0" + m.group(2) : m.group(2)));
            }
            return parseTime(value);
        }
    }

    public static void main(String[] args) throws Exception {
        dataDir = Paths.get(args[1]);
        Directory.init();
        Login.init();
        Board.init();
        Work.init();
        Mail.init();
        Approval.init();
        External.init();
        Setting.init();
        Time.init();
        Insa.init();
        Resource.init();
        open("/stub/reset", r -> {
            for (Runnable loader : loaders) {
                loader.run();
            }
            failing.clear();
            return VOID;
        });
        open("/stub/fail", r -> {
            failing.add(r.p("path").toLowerCase());
            return VOID;
        });

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[2])) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(args[0], 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::serve);
        server.start();
        System.out.println("stub server listening on " + args[0] + ":443");
    }

    private static synchronized void serve(HttpExchange ex) throws IOException {
        try {
            Req r = read(ex);
            Route route = routes.get(r.path.toLowerCase());
            if (failing.remove(r.path.toLowerCase())) {
                send(ex, new Raw(503, null, new byte[0]));
                return;
            }
            if (route == null) {
                send(ex, new Raw(404, "text/plain", ("no such call: " + r.path).getBytes(StandardCharsets.UTF_8)));
                return;
            }
            if (route.auth) {
                r.session = Directory.session(r.p("LoginKey"));
                if (r.session == null) {
                    send(ex, envelope(-2, "invalid login key"));
                    return;
                }
            }
            Object value;
            try {
                value = route.handler.handle(r);
            } catch (Fail f) {
                send(ex, envelope(f.code, f.getMessage()));
                return;
            }
            if (value instanceof Raw) {
                send(ex, (Raw) value);
            } else {
                send(ex, envelope(1, value == VOID ? "" : text(value)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, new Raw(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)));
        } finally {
            ex.close();
        }
    }

    /** The value as the envelope carries it; the app drops values of two characters or fewer, so empty ones get a space. */
    private static String text(Object value) {
        String json = GSON.toJson(value);
        if (json.equals("[]")) {
            return "[ ]";
        }
        if (json.equals("{}")) {
            return "{ }";
        }
        return json;
    }

    private static Raw envelope(int code, String value) {
        JsonObject o = new JsonObject();
        o.addProperty("Code", code);
        o.addProperty("Type", code == 1 ? "Success" : "Error");
        o.addProperty("value", value);
        return Raw.json(o);
    }

    private static void send(HttpExchange ex, Raw raw) throws IOException {
        if (raw.contentType != null) {
            ex.getResponseHeaders().set("Content-Type", raw.contentType);
        }
        for (Map.Entry<String, String> h : raw.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        ex.sendResponseHeaders(raw.status, raw.body.length == 0 ? -1 : raw.body.length);
        if (raw.body.length > 0) {
            ex.getResponseBody().write(raw.body);
        }
    }

    private static Req read(HttpExchange ex) throws IOException {
        Req r = new Req(ex.getRequestMethod(), ex.getRequestURI().getPath());
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            form(r, query);
        }
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || body.length == 0) {
            return r;
        }
        if (type.startsWith("application/x-www-form-urlencoded")) {
            form(r, new String(body, StandardCharsets.UTF_8));
        } else if (type.startsWith("application/json")) {
            JsonElement json = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
            if (json.isJsonObject()) {
                r.json = json.getAsJsonObject();
            }
        } else if (type.startsWith("multipart/")) {
            multipart(r, body, type.substring(type.indexOf("boundary=") + 9));
        }
        return r;
    }

    private static void form(Req r, String text) throws IOException {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            r.add(name, value);
        }
    }

    /** Text parts become fields (a JSON string part loses its quotes); parts with a file name become files. */
    private static void multipart(Req r, byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (file.find()) {
                    r.files.add(new java.util.AbstractMap.SimpleEntry<>(name.group(1), new Part(file.group(1), content)));
                } else {
                    String value = new String(content, StandardCharsets.UTF_8);
                    if (headers.toLowerCase().contains("application/json") && value.startsWith("\"")) {
                        value = new JsonParser().parse(value).getAsString();
                    }
                    r.add(name.group(1), value);
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Pages of a list, 1-based. */
    public static <T> List<T> page(List<T> items, int pageSize, int pageNumber) {
        int from = Math.max(0, (pageNumber - 1) * pageSize);
        return from >= items.size() ? new ArrayList<>() : new ArrayList<>(items.subList(from, Math.min(items.size(), from + pageSize)));
    }

    /** A map of name/value pairs, in their order. */
    @SuppressWarnings("unchecked")
    public static <V> Map<String, V> map(Object... pairs) {
        Map<String, V> m = new java.util.LinkedHashMap<>();
        for (int k = 0; k < pairs.length; k += 2) {
            m.put((String) pairs[k], (V) pairs[k + 1]);
        }
        return m;
    }

    @SafeVarargs
    public static <T> List<T> concat(List<T>... lists) {
        List<T> all = new ArrayList<>();
        for (List<T> list : lists) {
            all.addAll(list);
        }
        return all;
    }

    /** True when the text contains the search value, without case; an empty search matches. */
    public static boolean contains(String text, String search) {
        return search == null || search.isEmpty() || (text != null && text.toLowerCase().contains(search.toLowerCase()));
    }

    public static boolean any(Collection<String> texts, String search) {
        for (String text : texts) {
            if (contains(text, search)) {
                return true;
            }
        }
        return false;
    }
}
