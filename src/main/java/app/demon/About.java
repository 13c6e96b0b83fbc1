package app.demon;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** The about dialog, with the ways to pay where they are set up. */
final class About {
    private About() {}

    static void show(Activity a, String emoji, String name, String version, String tagline) {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(Ui.dp(a, 24), Ui.dp(a, 16), Ui.dp(a, 24), Ui.dp(a, 8));
        col.addView(Ui.text(a, emoji, 48, Ui.TEXT, false));
        col.addView(Ui.text(a, name + " " + version, 20, Ui.TEXT, true));
        TextView tag = Ui.text(a, tagline, 14, Ui.DIM, false);
        tag.setGravity(Gravity.CENTER);
        col.addView(tag);
        if (Pay.swishAvailable()) {
            col.addView(Ui.button(a, "Swish", Ui.BTN, Ui.TEXT, v -> paid(a, Pay.openSwish(a, name),
                    "Swish", Pay.swishNumber(Cfg.swishRaw()))), Ui.lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 12, 0, 0));
        }
        if (Pay.vippsAvailable()) {
            col.addView(Ui.button(a, "Vipps / MobilePay", Ui.BTN, Ui.TEXT, v -> paid(a, Pay.openVipps(a),
                    "Vipps or MobilePay", Pay.vippsNumber(Cfg.vippsRaw()))), Ui.lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 8, 0, 0));
        }
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setView(col)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    // 1: the app is not installed; 2: it could not be opened on the number, so the number is told
    private static void paid(Activity a, int result, String app, String number) {
        if (result == 1) {
            Toast.makeText(a, app + " is not installed.", Toast.LENGTH_LONG).show();
        } else if (result == 2) {
            Toast.makeText(a, "Open " + app + " and pay to " + number + ".", Toast.LENGTH_LONG).show();
        }
    }
}
