/*
 * Talks to the demo page over HTTP. put sends a file as a fixed-length PUT stream, reports
 * progress after each chunk and reads the JSON reply's "path". remove sends an empty POST and
 * reads "removed". Both send the key in an X-Demo-Key header, and both turn any status other than
 * 200 or an unreadable reply into a Failure, whose message comes from describe. Replies are read
 * through readAll, which caps them at 64 KiB.
 */
package app.demon;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** Sends one recording to the demo page and answers with its address. */
final class Upload {
    /** How far along; may ask the upload to stop. */
    interface Progress {
        /**
         * Called after each chunk is written; returning false cancels the upload.
         */
        boolean update(long sent, long total);
    }

    private Upload() {}

    /** An application's folder on the page: the package lowercased. */
    static String appId(String pkg) { return pkg == null ? "" : pkg.toLowerCase(Locale.US); }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e); // UTF-8 always exists
        }
    }

    /** Where a recording is sent; the title rides along. */
    static String upUrl(String demoUrl, String pkg, String name, String title) {
        // demoUrl is used as a prefix as it stands, so it must end with a slash. Each value is
        // form-encoded, so "a b" becomes "a+b"; a null title is sent as empty.
        return demoUrl + "up?app=" + enc(appId(pkg)) + "&name=" + enc(name) + "&title=" + enc(title == null ? "" : title);
    }

    /** Where a removal request goes. */
    static String delUrl(String demoUrl, String pkg, String name) {
        return demoUrl + "del?app=" + enc(appId(pkg)) + "&name=" + enc(name);
    }

    /**
     * Streams one file to the page; returns its address.
     * Throws {@link Failure} whose message tells the user why.
     */
    static String put(String demoUrl, String demoKey, String pkg, String title, File f, Progress p) throws IOException {
        long total = f.length();
        HttpURLConnection conn = (HttpURLConnection) new URL(upUrl(demoUrl, pkg, f.getName(), title)).openConnection();
        try {
            conn.setRequestMethod("PUT");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(120000);
            conn.setDoOutput(true);
            // A fixed length lets the body stream without buffering the whole file; exactly
            // `total` bytes must then be written.
            conn.setFixedLengthStreamingMode(total);
            conn.setRequestProperty("X-Demo-Key", demoKey);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            try (OutputStream out = conn.getOutputStream(); InputStream in = new FileInputStream(f)) {
                byte[] buf = new byte[65536];
                long sent = 0;
                // Stops when read returns 0 or -1.
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    sent += n;
                    // Cancelling throws Failure with code -1; try-with-resources closes both
                    // streams and finally disconnects.
                    if (p != null && !p.update(sent, total)) throw new Failure("cancelled", -1);
                }
            }
            int code = conn.getResponseCode();
            // Error statuses put their body on the error stream, which can be null; readAll turns
            // null into "".
            String body = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            // Only 200 succeeds; for example, a 201 becomes "the server answered 201".
            if (code != 200) throw new Failure(describe(code), code);
            try {
                String path = new JSONObject(body).optString("path", "");
                // A reply without a non-empty "path" counts as a failure even with status 200.
                if (path.isEmpty()) throw new Failure("no page address in the answer", code);
                return path;
            } catch (JSONException e) {
                throw new Failure("unreadable answer", code);
            }
        } finally {
            conn.disconnect();
        }
    }

    /** Takes a recording off the page; true if it was really there. */
    static boolean remove(String demoUrl, String demoKey, String pkg, String name) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(delUrl(demoUrl, pkg, name)).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(0);
            conn.setRequestProperty("X-Demo-Key", demoKey);
            // Closing the empty body sends the request before the status is read.
            conn.getOutputStream().close();
            int code = conn.getResponseCode();
            String body = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            if (code != 200) throw new Failure(describe(code), code);
            try {
                // A reply without "removed" reads as false.
                return new JSONObject(body).optBoolean("removed", false);
            } catch (JSONException e) {
                throw new Failure("unreadable answer", code);
            }
        } finally {
            conn.disconnect();
        }
    }

    /** What each refusal means for the user. */
    static String describe(int code) {
        switch (code) {
            case 403: return "the server did not accept the key";
            case 413: return "the file is too big";
            case 507: return "the server is full";
            case 429: return "too many tries, wait a few minutes";
            // Codes not listed fall through, so 500 gives "the server answered 500".
            default:  return "the server answered " + code;
        }
    }

    static String readAll(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream s = in) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads at most 65536 bytes: a 100 KiB body yields only its first 64 KiB, since each
            // read asks for min(4096, left).
            for (int n, left = 65536; left > 0 && (n = s.read(buf, 0, Math.min(buf.length, left))) > 0; left -= n)
                b.write(buf, 0, n);
            // The bytes are decoded as UTF-8; try-with-resources closes the stream even on error.
            return b.toString(StandardCharsets.UTF_8.name());
        }
    }

    /** A refusal with the server's code and the reason for the user. */
    static final class Failure extends IOException {
        /**
         * The HTTP status, or -1 when the user cancelled.
         */
        final int code;
        Failure(String reason, int code) {
            super(reason);
            this.code = code;
        }
    }
}
