package app.demon;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

/**
 * Opens Swish or Vipps/MobilePay for paying the configured number.
 */
final class Pay {
    /**
     * Package id that installed() checks before launching Swish.
     */
    static final String SWISH_PKG = "se.bankgirot.swish";

    private Pay() {}

    /** Digits only: accepts 07..., +46..., 0046...; output 46... */
    static String swishNumber(String raw) {
        if (raw == null) return "";
        StringBuilder d = new StringBuilder();
        // Keeps only digits, so "+46 70-123 45 67" becomes "46701234567".
        for (int i = 0; i < raw.length(); i++) if (Character.isDigit(raw.charAt(i))) d.append(raw.charAt(i));
        String n = d.toString();
        // Must be tested before the plain "0" prefix: "0046701234567" also starts with "0" and
        // would otherwise become "46046701234567".
        if (n.startsWith("0046")) n = n.substring(2);
        else if (n.startsWith("0")) n = "46" + n.substring(1);
        // 46 followed by 8 to 10 digits.
        return n.matches("46\\d{8,10}") ? n : "";
    }

    /**
     * Any failure from the package manager, not just an unknown name, counts as not installed.
     */
    static boolean installed(Context c, String pkg) {
        try {
            c.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }

    static boolean swishAvailable() {
        return !swishNumber(Cfg.swishRaw()).isEmpty();
    }

    /**
     * Opens Swish on the payment link, falling back to the swish:// data link.
     * Returns 0 opened, 1 Swish not installed, 2 cannot open (caller: manual).
     */
    static int openSwish(Activity a, String message) {
        // A bad number is checked first, so it yields 2 even when Swish is missing.
        String url = swishUrl(Cfg.swishRaw(), message);
        if (url.isEmpty()) return 2;
        if (!installed(a, SWISH_PKG)) return 1;
        // Once url is non-empty the number is valid, so the data link is non-empty too. The two
        // links are tried in this order.
        String[] tries = {url, swishDataUrl(Cfg.swishRaw(), message)};
        for (String t : tries) {
            try {
                // setPackage keeps the https link from opening in a browser instead of Swish.
                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(t))
                        .setPackage(SWISH_PKG));
                return 0;
            } catch (ActivityNotFoundException | SecurityException e) {
                // try next link
            }
        }
        return 2; // caller shows "open Swish manually"
    }

    /** Payment note: letters, digits and simple punctuation, at most 50 characters. */
    static String cleanMessage(String message) {
        if (message == null) return "";
        StringBuilder m = new StringBuilder();
        // The 50-character cap counts kept characters only. Trimming afterwards can make the
        // result shorter.
        for (int i = 0; i < message.length() && m.length() < 50; i++) {
            char c = message.charAt(i);
            if (Character.isLetterOrDigit(c) || " .,-_!?:()".indexOf(c) >= 0) m.append(c);
        }
        return m.toString().trim();
    }

    static String swishUrl(String number, String message) {
        String n = swishNumber(number);
        if (n.isEmpty()) return "";
        String msg = cleanMessage(message);
        // The filter in cleanMessage leaves no '&' or '=', so encoding here only has spaces and
        // similar characters to escape.
        return "https://app.swish.nu/1/p/sw/?sw=" + n + (msg.isEmpty() ? "" : "&msg=" + Uri.encode(msg));
    }

    static String swishDataUrl(String number, String message) {
        String n = swishNumber(number);
        if (n.isEmpty()) return "";
        String msg = cleanMessage(message);
        String json = "{\"version\":1,\"payee\":{\"value\":\"" + n + "\",\"editable\":false}"
                + (msg.isEmpty() ? ""
                        : ",\"message\":{\"value\":\"" + msg.replace("\\", "").replace("\"", "")
                                + "\",\"editable\":false}")
                + "}";
        return "swish://payment?data=" + Uri.encode(json);
    }

    // Vipps/MobilePay package ids to try, in order of preference.
    static final String[] VIPPS_PKGS = { "no.dnb.vipps", "dk.danskebank.mobilepay" };

    /**
     * Same rules as swishNumber plus a leading '+': "0701234567" becomes "+46701234567".
     */
    static String vippsNumber(String raw) {
        String n = swishNumber(raw); // same shape: 46 + 8 to 10 digits
        return n.isEmpty() ? "" : "+" + n;
    }

    static boolean vippsAvailable() {
        return !vippsNumber(Cfg.vippsRaw()).isEmpty();
    }

    /**
     * Copies the number to the clipboard (marked sensitive), then launches the
     * first installed Vipps/MobilePay app.
     *
     * Returns 0 opened, 1 Vipps not installed, 2 cannot open (caller: manual copy).
     */
    static int openVipps(Activity a) {
        String num = vippsNumber(Cfg.vippsRaw());
        if (num.isEmpty()) return 2;

        // The first installed entry of VIPPS_PKGS wins.
        String pkg = null;
        for (String p : VIPPS_PKGS) {
            if (installed(a, p)) { pkg = p; break; }
        }
        if (pkg == null) return 1;

        Intent launch =
                a.getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch == null) return 2;

        // Copied only once a launch intent exists. If startActivity still fails, the number stays
        // on the clipboard for the manual path.
        copySensitive(a, num);
        try {
            a.startActivity(launch);
            return 0;
        } catch (ActivityNotFoundException | SecurityException e) {
            return 2;
        }
    }

    /** Clipboard copy, flagged sensitive on Android 13+ so clipboard previews hide it. */
    private static void copySensitive(Context c, String text) {
        android.content.ClipboardManager cm =
                (android.content.ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return;
        ClipData clip = ClipData.newPlainText("", text);
        // EXTRA_IS_SENSITIVE exists only from API 33, so older versions get a plain copy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            android.os.PersistableBundle b = new android.os.PersistableBundle();
            b.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
            clip.getDescription().setExtras(b);
        }
        cm.setPrimaryClip(clip);
    }
}
