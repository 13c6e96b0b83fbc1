/*
 * Holds the app's settings and its files of saved media. Settings live in a private preferences
 * file, and each getter and setter clamps values to the allowed set, so bad stored values read as
 * the default. Media go under `<storage>/demos/<app folder>/<stamp>.<ext>`: newFile creates these
 * paths and items scans them back into Items, newest first. A second preferences file maps each
 * Item to the page address it was uploaded to, keyed with Upload.appId so the key matches the
 * folder used on the page.
 */
package app.demon;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Files live in the app's own folder on shared storage. */
final class Store {
    /**
     * Folder name for media with no package; items() maps it back to a blank package.
     */
    static final String ANY = "any";

    private Store() {}

    /* --- settings --- */

    private static SharedPreferences prefs(Context c) {
        // All settings share this one private file; upload records use a separate file,
        // "demon_uploaded".
        return c.getSharedPreferences("demon", Context.MODE_PRIVATE);
    }

    static boolean mic(Context c) { return prefs(c).getBoolean("mic", false); }
    static void setMic(Context c, boolean on) { prefs(c).edit().putBoolean("mic", on).apply(); }

    static int quality(Context c) {
        // Anything other than 1080 reads as 720, including a missing key or a stored 480.
        return prefs(c).getInt("quality", 720) == 1080 ? 1080 : 720;
    }

    static void setQuality(Context c, int p) {
        // The same clamp on write means only 720 or 1080 is ever stored.
        prefs(c).edit().putInt("quality", p == 1080 ? 1080 : 720).apply();
    }

    static int trimSeconds(Context c) {
        int s = prefs(c).getInt("trim", 2);
        // Only 0, 2 or 3 seconds are valid; a stored 5 reads as 2.
        return s == 0 || s == 3 ? s : 2;
    }

    static void setTrimSeconds(Context c, int s) {
        prefs(c).edit().putInt("trim", s == 0 || s == 3 ? s : 2).apply();
    }

    /** On by default. */
    static boolean shareSmall(Context c) { return prefs(c).getBoolean("share_small", true); }
    static void setShareSmall(Context c, boolean on) { prefs(c).edit().putBoolean("share_small", on).apply(); }

    /** The app that was picked last time, or "". */
    static String lastPkg(Context c) { return prefs(c).getString("pkg", ""); }
    static void setLastPkg(Context c, String pkg) {
        // Null is stored as "", matching the getter's default, so callers only ever test for
        // blank.
        prefs(c).edit().putString("pkg", pkg == null ? "" : pkg).apply();
    }

    /** On by default. */
    static boolean onlyMine(Context c) { return prefs(c).getBoolean("only_mine", true); }
    static void setOnlyMine(Context c, boolean on) { prefs(c).edit().putBoolean("only_mine", on).apply(); }

    /* --- files --- */

    static File root(Context c) {
        // getExternalFilesDir returns null when shared storage is unavailable.
        File base = c.getExternalFilesDir(null);
        if (base == null) base = c.getFilesDir(); // no shared storage available
        File dir = new File(base, "demos");
        // Called on every use, so the folder exists before anything is written or listed.
        dir.mkdirs();
        return dir;
    }

    /** A new, unused `<app>/<stamp>.png` or `.mp4`; `pkg` may be blank, `mp4` else PNG. */
    static File newFile(Context c, String pkg, boolean mp4) {
        // A null or blank package goes into the ANY folder.
        File dir = new File(root(c), pkg == null || pkg.isEmpty() ? ANY : pkg);
        dir.mkdirs();
        // Locale.US keeps ASCII digits in the name whatever the device language.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String ext = mp4 ? ".mp4" : ".png";
        File f = new File(dir, stamp + ext);
        // Names have one-second resolution: if stamp.png exists, this tries stamp_2.png, then
        // stamp_3.png, until a free name is found.
        for (int n = 2; f.exists(); n++) f = new File(dir, stamp + "_" + n + ext); // same second
        return f;
    }

    /** One saved recording or screenshot. */
    static final class Item {
        final File file;
        final String pkg; // "" for unclassified
        final boolean video;
        final long time;
        final long size;

        Item(File f, String pkg, boolean video) {
            this.file = f;
            this.pkg = pkg;
            this.video = video;
            // Time and size are read once, here; an Item does not follow later changes to its
            // file.
            this.time = f.lastModified();
            this.size = f.length();
        }

        String mime() { return video ? "video/mp4" : "image/png"; }
    }

    /** Everything saved, newest first; files in the "any" folder get a blank package. */
    static List<Item> items(Context c) {
        List<Item> out = new ArrayList<>();
        File[] dirs = root(c).listFiles();
        if (dirs == null) return out;
        for (File d : dirs) {
            if (!d.isDirectory()) continue;
            File[] files = d.listFiles();
            if (files == null) continue;
            // This is the reverse of newFile's mapping.
            String pkg = d.getName().equals(ANY) ? "" : d.getName();
            for (File f : files) {
                // Lowercased so that ".MP4" and ".PNG" also count.
                String n = f.getName().toLowerCase(Locale.US);
                boolean v = n.endsWith(".mp4");
                boolean p = n.endsWith(".png");
                // Zero-length files are left out of the list.
                if ((v || p) && f.length() > 0) out.add(new Item(f, pkg, v));
            }
        }
        Collections.sort(out, (a, b) -> Long.compare(b.time, a.time));
        return out;
    }

    /* --- uploads --- */

    private static SharedPreferences uploadedPrefs(Context c) {
        return c.getSharedPreferences("demon_uploaded", Context.MODE_PRIVATE);
    }

    private static String uploadedKey(Item it) {
        // Package "Com.Foo" with file "a.mp4" gives key "com.foo/a.mp4"; an unclassified item
        // gives "/a.mp4".
        return Upload.appId(it.pkg) + "/" + it.file.getName();
    }

    /** The page's address, or "" if the file was never sent up. */
    static String uploadedPath(Context c, Item it) {
        // "" is the default, so a missing key means the file was not uploaded.
        return uploadedPrefs(c).getString(uploadedKey(it), "");
    }

    static void setUploaded(Context c, Item it, String path) {
        uploadedPrefs(c).edit().putString(uploadedKey(it), path).apply();
    }

    static void clearUploaded(Context c, Item it) {
        uploadedPrefs(c).edit().remove(uploadedKey(it)).apply();
    }
}
