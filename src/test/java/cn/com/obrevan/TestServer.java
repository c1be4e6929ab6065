/*
 * Runs an HTTP server on a random loopback port and puts its base URL in the system property
 * api.host until close clears it. Each request outside files/ is recorded with its method, path
 * and merged query and form parameters. It is then answered by the route registered for its path,
 * whose reply is either a body or a three-digit status code. Paths under files/ serve the byte
 * array file and honour Range. Static builders make the JSON replies and entities that routes
 * return, and idleUntil drives the main looper while a reply comes from the server thread.
 */
package cn.com.obrevan;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import static org.robolectric.Shadows.shadowOf;

/** A test HTTP server on 127.0.0.1 that the app is pointed at through api.host. */
public class TestServer implements AutoCloseable {

    /** One request as the server saw it: path, method and its parameters (query and form). */
    public static class Request {
        public final String method;
        public final String path;
        /**
         * The server thread fills this map. A later key overwrites an earlier one, so a form field
         * replaces a query parameter with the same name.
         */
        public final Map<String, String> params = new ConcurrentHashMap<>();

        Request(String method, String path) {
            this.method = method;
            this.path = path;
        }
    }

    /**
     * Copy-on-write so the test thread can iterate while the handler thread appends.
     */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Function<Request, String>> routes = new ConcurrentHashMap<>();
    private final HttpServer server;
    public byte[] file = new byte[0];

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port, and host() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        // Set only after start, so the property names a server that is already listening.
        System.setProperty("api.host", host());
    }

    public String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Answers path (without the leading "/") with what reply computes from the request. */
    public TestServer on(String path, Function<Request, String> reply) {
        // One reply per path: registering the same path again replaces the earlier reply.
        routes.put(path, reply);
        return this;
    }

    public TestServer on(String path, String body) {
        return on(path, r -> body);
    }

    public Request last(String path) {
        // Scans from the newest entry, so the latest request to the path is returned, or null if
        // none came.
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).path.equals(path)) return requests.get(i);
        }
        return null;
    }

    public int count(String path) {
        int n = 0;
        for (Request r : requests) if (r.path.equals(path)) n++;
        return n;
    }

    private void handle(HttpExchange ex) throws IOException {
        // Drops the leading slash to match route keys, e.g. /article/getlist becomes
        // article/getlist.
        String path = ex.getRequestURI().getPath().substring(1);
        if (path.startsWith("files/")) {
            serveFile(ex);
            return;
        }
        Request r = new Request(ex.getRequestMethod(), path);
        parse(ex.getRequestURI().getRawQuery(), r.params);
        try (InputStream in = ex.getRequestBody()) {
            // The body is parsed like a query string, so form-encoded POST fields join the same
            // map after the query ones.
            parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), r.params);
        }
        // Recorded before the route runs, so a route that calls count includes this request: the
        // first call sees 1.
        requests.add(r);
        Function<Request, String> route = routes.get(path);
        // An unregistered path still gets status 200, with a failure body.
        String body = route == null ? "{\"status\":\"false\",\"error\":\"no route\"}" : route.apply(r);
        // For example, a route returning "500" sends status 500 with the body "500".
        int code = body.matches("\\d{3}") ? Integer.parseInt(body) : 200; // a bare status code is sent as one
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Serves this.file under files/..., with HTTP Range. */
    private void serveFile(HttpExchange ex) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0, to = file.length - 1, code = 200;
        if (range != null) {
            // Expects bytes=a-b or bytes=a-. For example, bytes=100- on a 1000-byte file gives
            // from 100, to 999, length 900 and Content-Range bytes 100-999/1000.
            String[] ab = range.substring("bytes=".length()).split("-");
            from = Integer.parseInt(ab[0]);
            // An end past the file is clamped to the last byte.
            if (ab.length > 1 && !ab[1].isEmpty()) to = Math.min(to, Integer.parseInt(ab[1]));
            code = 206;
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
        }
        int length = to - from + 1;
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().add("Content-Length", String.valueOf(length));
            // -1 means no body is sent, so Content-Length is added by hand and the client still
            // learns the size.
            ex.sendResponseHeaders(code, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(code, length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(file, from, length);
        }
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs with no '=' or an empty name are skipped. An empty value is kept.
            if (eq <= 0) continue;
            into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    public static void idleUntil(java.util.function.BooleanSupplier done) {
        // The deadline uses the wall clock because the reply arrives on the server thread, outside
        // the paused looper clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // Checked after each idle, so a condition that is already true returns at once.
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void close() {
        server.stop(0);
        System.clearProperty("api.host");
    }

    /** A successful reply with json under field ("data" or "list"). */
    public static String ok(String field, String json) {
        // Every success reply carries total 25.
        return "{\"status\":\"true\",\"error\":\"\",\"msg\":\"\",\"total\":\"25\",\"" + field + "\":" + json + "}";
    }

    public static String fail(String error) {
        return "{\"status\":\"false\",\"error\":\"" + error + "\",\"msg\":\"" + error + "\"}";
    }

    /** A voice of speaker 101 whose audio is this server's file; pre and next are its neighbours. */
    public String voice(int id, String description) {
        // audio_url points to this server's files/ path, so every voice's audio is served from
        // file. pre and next are id minus one and id plus one.
        return "{\"id\":\"" + id + "\",\"uid\":\"101\",\"title\":\"声音" + id + "\",\"userName\":\"林老师\",\"userPic\":\"\","
                + "\"play_count\":\"12\",\"praise_count\":\"3\",\"comment_count\":\"4\",\"play_string\":\"00:30\","
                + "\"description\":\"" + description + "\",\"audio_url\":\"" + host() + "files/v" + id + ".mp3\","
                + "\"pre\":\"" + (id - 1) + "\",\"next\":\"" + (id + 1) + "\",\"praiseMe\":false}";
    }

    /** count voices from id first on, as a JSON array. */
    public String voices(int first, int count) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "" : ",").append(voice(first + i, "简介"));
        }
        return sb.append("]").toString();
    }

    /** A comment by userName under pid ("0": on the voice) with its replies (JSON objects). */
    public static String comment(String id, String pid, String userName, String content, int praise, String... replies) {
        // comment_count equals the number of replies passed, and uid is "u" followed by the id.
        return "{\"id\":\"" + id + "\",\"pid\":\"" + pid + "\",\"uid\":\"u" + id + "\",\"userName\":\"" + userName + "\","
                + "\"by_userName\":\"\",\"content\":\"" + content + "\",\"dateTime\":\"2026-12-01\","
                + "\"praise_count\":\"" + praise + "\",\"comment_count\":\"" + replies.length + "\",\"mePraise\":false,"
                + "\"list\":[" + String.join(",", replies) + "]}";
    }
}
