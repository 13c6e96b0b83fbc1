package app.demon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/** Asks the update feed for a newer version, and tells when the app was updated. */
final class UpdateCheck {
    /** Small icon of the after-update notification. */
    static int SMALL_ICON = R.drawable.ic_refresh;

    private static final String CHANNEL = "updates";
    private static final int NOTE_ID = 7101;

    private UpdateCheck() {}

    static String label(Context c) { return "Check for updates"; }

    /** The installed version. */
    static String versionLine(Context c) { return "version " + version(c); }

    private static String version(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** Below, at or above zero as version a is older than, the same as or newer than b. */
    static int compare(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Long.compare(part(x, i), part(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    // A missing part counts as 0, and so does one that starts with no digit ("1.2-beta" is 1.2)
    private static long part(String[] p, int i) {
        String n = i < p.length ? p[i].replaceAll("\\D.*", "") : "";
        return n.isEmpty() ? 0 : Long.parseLong(n);
    }

    /** Asks the feed and says what it found in a dialog. */
    static void status(Activity a) {
        String feed = Cfg.feed();
        if (feed.isEmpty()) {
            show(a, "No update feed is set up in this build.", "");
            return;
        }
        String mine = version(a);
        Lib.BG.execute(() -> {
            String msg, url = "";
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(feed).openConnection();
                try {
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    int code = conn.getResponseCode();
                    if (code != 200) {
                        msg = "Could not check: the server answered " + code + ".";
                    } else {
                        JSONObject j = new JSONObject(Upload.readAll(conn.getInputStream()));
                        String latest = j.getString("version");
                        if (compare(latest, mine) > 0) {
                            msg = "Version " + latest + " is out; you have " + mine + ".";
                            url = j.optString("url", "");
                        } else {
                            msg = "You have the newest version, " + mine + ".";
                        }
                    }
                } finally {
                    conn.disconnect();
                }
            } catch (JSONException e) {
                msg = "Could not check: the answer was unreadable.";
            } catch (IOException e) {
                msg = "Could not check: no connection to the update server.";
            }
            final String m = msg, u = url;
            Lib.MAIN.post(() -> {
                if (!a.isFinishing()) show(a, m, u);
            });
        });
    }

    private static void show(Activity a, String msg, String url) {
        AlertDialog.Builder b = new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(label(a))
                .setMessage(msg)
                .setNegativeButton(R.string.close, null);
        if (!url.isEmpty()) {
            b.setPositiveButton("Get it", (d, w) -> {
                try {
                    a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    Toast.makeText(a, R.string.no_viewer, Toast.LENGTH_LONG).show();
                }
            });
        }
        b.show();
    }

    /** After the app was replaced by a new version: a note that opens it. */
    static void afterReplaced(Context c) {
        NotificationManager mgr =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.createNotificationChannel(new NotificationChannel(CHANNEL, "Updates",
                NotificationManager.IMPORTANCE_DEFAULT));
        Intent open = new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification n = new Notification.Builder(c, CHANNEL)
                .setSmallIcon(SMALL_ICON)
                .setAutoCancel(true)
                .setContentTitle(c.getString(R.string.app_name) + " was updated")
                .setContentText("Now version " + version(c))
                .setContentIntent(PendingIntent.getActivity(c, 0, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        mgr.notify(NOTE_ID, n);
    }
}
