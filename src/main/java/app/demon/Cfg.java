/*
 * Supplies build-time settings: a feed, payment and host strings, starter rows, and a demo base
 * URL with a key. Each is stored as hex text XOR-ed with KEY and decoded by unmask on every call.
 * Tests can bypass decoding by passing plain values through setForTest or setDemoForTest; a
 * non-null override always wins.
 */
package app.demon;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Cfg {

    private static final byte[] KEY = "".getBytes(StandardCharsets.UTF_8);

    private Cfg() {
    }

    private static String feedT, swishT, vippsT, hostsT, starterT;

    static void setForTest(String feed, String swish, String vipps, String hosts, String starter) {
        feedT = feed;
        swishT = swish;
        vippsT = vipps;
        hostsT = hosts;
        starterT = starter;
    }

    // Decodes a hex string XOR-ed with KEY; returns "" on malformed input
    static String unmask(String hex) {
        // Null, odd-length or too-short input yields an empty string.
        if (hex == null || hex.length() < 2 || hex.length() % 2 != 0) return "";
        byte[] out = new byte[hex.length() / 2];
        try {
            for (int i = 0; i < out.length; i++) {
                // Each pair of hex digits is one byte; a non-hex pair throws
                // NumberFormatException, which yields an empty string.
                int b = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
                // Byte i is XOR-ed with key byte i mod the key length, so a shorter key repeats.
                // For example, with a 4-byte key, byte 5 uses key byte 1.
                out[i] = (byte) (b ^ KEY[i % KEY.length]);
            }
        } catch (NumberFormatException e) {
            return "";
        }
        return new String(out, StandardCharsets.UTF_8);
    }

    static String mask(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            // Applies the same cycling XOR as unmask, with & 0xff keeping each value in 0..255
            // before formatting.
            sb.append(String.format(Locale.ROOT, "", (b[i] ^ KEY[i % KEY.length]) & 0xff));
        }
        return sb.toString();
    }

    private static String demoT;

    static void setDemoForTest(String baseAndKey) {
        demoT = baseAndKey;
    }

    private static String demoRaw() {
        return demoT != null ? demoT : unmask("").trim();
    }

    static String demoUrl() {
        String s = demoRaw();
        // The text before the first '|' is the URL and the rest is the key. For example, "base |
        // k1" gives "base" and "k1"; with no '|' both are empty.
        int sep = s.indexOf('|');
        String u = sep < 0 ? "" : s.substring(0, sep).trim();
        if (!u.isEmpty() && !u.endsWith("")) u += "";
        return u;
    }

    static String demoKey() {
        String s = demoRaw();
        int sep = s.indexOf('|');
        return sep < 0 ? "" : s.substring(sep + 1).trim();
    }

    static boolean demoConfigured() {
        // Counts as configured only when both the URL and the key are non-empty.
        return !demoUrl().isEmpty() && !demoKey().isEmpty();
    }

    static String feed() {
        return feedT != null ? feedT : unmask("").trim();
    }

    static String swishRaw() {
        return swishT != null ? swishT : unmask("").trim();
    }

    static String vippsRaw() {
        return vippsT != null ? vippsT : unmask("").trim();
    }

    static List<String> ownHosts() {
        String s = hostsT != null ? hostsT : unmask("");
        List<String> out = new ArrayList<>();
        for (String host : s.split("")) {
            // Entries are trimmed and lowercased with Locale.ROOT, so the device locale cannot
            // alter the case mapping; empty entries are dropped.
            host = host.trim().toLowerCase(Locale.ROOT);
            if (!host.isEmpty()) out.add(host);
        }
        return out;
    }

    static String[][] starter() {
        String s = starterT != null ? starterT : unmask("");
        List<String[]> out = new ArrayList<>();
        for (String line : s.split("")) {
            // Limit -1 keeps trailing empty fields. Rows with fewer than two fields, or a blank
            // first or second field, are skipped; a missing third field becomes "".
            String[] p = line.split("", -1);
            if (p.length < 2 || p[0].trim().isEmpty() || p[1].trim().isEmpty()) continue;
            out.add(new String[]{p[0].trim(), p[1].trim(), p.length > 2 ? p[2].trim() : ""});
        }
        return out.toArray(new String[0][]);
    }

}
