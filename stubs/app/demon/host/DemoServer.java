// Stand-in for the demo page server and the update feed, which are the maker's servers and can't
// be had here. Bound to 127.0.0.1; run on its own with
//   java stubs/app/demon/host/DemoServer.java PORT KEY DIR [MAX_BYTES [VERSION [URL]]]
// or in-process from the tests and the start.
package app.demon.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public final class DemoServer {
    private final HttpServer http;
    private final String key;
    private final File dir;
    private final long maxBytes;
    private final String version, url;

    /** Port 0 takes a free one. */
    public DemoServer(int port, String key, File dir, long maxBytes, String version, String url)
            throws IOException {
        this.key = key;
        this.dir = dir;
        this.maxBytes = maxBytes;
        this.version = version;
        this.url = url;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    /** The page's root, as the app's demo setting wants it. */
    public String base() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() { http.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            boolean keyed = key.equals(ex.getRequestHeaders().getFirst("X-Demo-Key"));
            if (path.equals("/up") && method.equals("PUT")) {
                // The whole body is read first, so that the sender hears a refusal too
                byte[] body = readUpTo(ex.getRequestBody(), maxBytes + 1);
                if (!keyed) { answer(ex, 403, "{\"error\": \"bad key\"}"); return; }
                if (body.length > maxBytes) { answer(ex, 413, "{\"error\": \"too big\"}"); return; }
                File f = file(q.get("app"), q.get("name"));
                if (f == null) { answer(ex, 400, "{\"error\": \"bad name\"}"); return; }
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), body);
                answer(ex, 200, "{\"path\": \"" + q.get("app") + "/" + q.get("name") + "\"}");
            } else if (path.equals("/del") && method.equals("POST")) {
                if (!keyed) { answer(ex, 403, "{\"error\": \"bad key\"}"); return; }
                File f = file(q.get("app"), q.get("name"));
                answer(ex, 200, "{\"removed\": " + (f != null && f.delete()) + "}");
            } else if (path.equals("/feed")) {
                answer(ex, 200, "{\"version\": \"" + version + "\", \"url\": \"" + url + "\"}");
            } else {
                String[] p = path.substring(1).split("/", 2);
                File f = p.length == 2 ? file(p[0], p[1]) : null;
                if (f == null || !f.isFile()) { answer(ex, 404, "not found"); return; }
                ex.sendResponseHeaders(200, f.length());
                Files.copy(f.toPath(), ex.getResponseBody());
            }
        }
    }

    /** DIR/app/name, or null for a name that would leave DIR. */
    private File file(String app, String name) {
        if (app == null || name == null || app.isEmpty() || name.isEmpty()) return null;
        if (app.contains("/") || name.contains("/") || app.startsWith(".") || name.startsWith(".")) return null;
        return new File(new File(dir, app), name);
    }

    /** Reads the body, but keeps no more than limit bytes of it. */
    private static byte[] readUpTo(InputStream in, long limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) {
            if (out.size() < limit) out.write(buf, 0, (int) Math.min(n, limit - out.size()));
        }
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void answer(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", code == 200 ? "application/json" : "text/plain");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    public static void main(String[] a) throws IOException {
        DemoServer s = new DemoServer(Integer.parseInt(a[0]), a[1], new File(a[2]),
                a.length > 3 ? Long.parseLong(a[3]) : 100_000_000L,
                a.length > 4 ? a[4] : "1.0", a.length > 5 ? a[5] : "");
        System.out.println("Demo page and update feed at " + s.base() + " (feed: " + s.base() + "feed)");
    }
}
