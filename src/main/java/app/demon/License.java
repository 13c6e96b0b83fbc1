package app.demon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The app's terms of use (bundled plain-text asset, with the support
 *  address filled in from the string resources). */
final class License {
    private License() { }

    /** The full text to show, with the support-address placeholder
     *  filled in from the string resources. */
    static String text(Context c) {
        // try-with-resources closes the asset even when reading fails.
        try (InputStream in = c.getAssets().open("LICENSE.txt")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at the end; with a non-empty buffer, 0 never ends the loop early.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            // replace is literal, not a regex, and fills every occurrence.
            return new String(out.toByteArray(), StandardCharsets.UTF_8)
                    .replace("{CONTACT}", c.getString(R.string.contact_email));
        } catch (Exception e) {
            // Missing or unreadable asset: show nothing.
            return "";
        }
    }

    /** Shows the terms in a simple, readable dialog. */
    static void show(Activity a) {
        TextView tv = new TextView(a);
        // A failed read shows an empty dialog.
        tv.setText(text(a));
        tv.setTextSize(15);
        // Light gray on the dark dialog theme.
        tv.setTextColor(Color.parseColor("#E0E0E0"));
        tv.setLineSpacing(0, 1.15f);
        tv.setTextIsSelectable(true);
        // 20 dp in pixels; top and bottom get half.
        int pad = Math.round(20 * a.getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad / 2, pad, pad / 2);
        // Wraps long text so it scrolls.
        ScrollView sv = new ScrollView(a);
        sv.addView(tv);
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("Terms of use")
                .setView(sv)
                .setPositiveButton(a.getString(android.R.string.ok), null)
                .show();
    }
}
