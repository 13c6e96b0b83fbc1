/*
 * Turns recordings and screenshots into content URIs through a FileProvider and hands them to
 * other apps with a read grant, either to view or to share. share() goes straight to the system
 * chooser when Compress says no smaller copy is needed. Otherwise it shows a progress dialog, runs
 * a Compress job and shares the result, offering the original file if compression fails.
 * saveToGallery copies a file into MediaStore on the Lib.BG executor and posts its result toast
 * back through Lib.MAIN.
 */
package app.demon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * View / save / share for recordings and screenshots. Videos can be
 * compressed into a smaller copy before sharing.
 */
final class Share {
    private Share() {}

    static Uri uri(Activity a, File f) {
        // The authority is the package name plus ".files". FileProvider throws
        // IllegalArgumentException for a file outside its configured paths.
        return FileProvider.getUriForFile(a, a.getPackageName() + ".files", f);
    }

    static void view(Activity a, Store.Item it) {
        Intent v = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri(a, it.file), it.mime())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Any failure, usually no app for this MIME type, becomes a toast instead of a crash.
        try {
            a.startActivity(v);
        } catch (Exception e) {
            Toast.makeText(a, R.string.no_viewer, Toast.LENGTH_LONG).show();
        }
    }

    static Intent shareIntent(Activity a, Store.Item it) {
        return shareIntent(a, it.file, it.mime());
    }

    static Intent shareIntent(Activity a, File f, String mime) {
        Uri u = uri(a, f);
        Intent s = new Intent(Intent.ACTION_SEND).setType(mime)
                .putExtra(Intent.EXTRA_STREAM, u)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The read-grant flag covers the data and ClipData URIs but not extras, so the stream URI
        // is also placed in ClipData for the receiver to get access.
        s.setClipData(ClipData.newRawUri("", u));
        return s;
    }

    private static void chooser(Activity a, File f, String mime) {
        a.startActivity(Intent.createChooser(shareIntent(a, f, mime), a.getString(R.string.share_title)));
    }

    /** Compress when needed, with progress and an original-fallback on failure. */
    static void share(Activity a, Store.Item it) {
        if (!Compress.needed(a, it)) {
            chooser(a, it.file, it.mime());
            return;
        }
        TextView msg = Ui.text(a, a.getString(R.string.sh_working, 0), 16, Ui.TEXT, false);
        msg.setPadding(Ui.dp(a, 24), Ui.dp(a, 16), Ui.dp(a, 24), Ui.dp(a, 8));
        // A one-element array lets the Cancel lambda, created before Compress.start returns, reach
        // the job assigned afterwards.
        Compress.Job[] job = new Compress.Job[1];
        // Not cancelable, so the dialog closes only through Cancel, which also stops the job, or
        // through done/failed.
        AlertDialog dlg = new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.m_share)
                .setView(msg)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, (d, w) -> {
                    if (job[0] != null) job[0].cancel();
                }).show();
        job[0] = Compress.start(a, it.file, new Compress.Listener() {
            public void progress(int pct) {
                msg.setText(a.getString(R.string.sh_working, pct));
            }

            public void done(File small) {
                // Dismisses only while the activity still exists, and opens the chooser only if it
                // is not finishing, so a late callback does not touch a dead window.
                if (!a.isDestroyed()) dlg.dismiss();
                // The compressed copy is always shared as video/mp4, whatever the original's MIME
                // type.
                if (!a.isFinishing()) chooser(a, small, "video/mp4");
            }

            public void failed(String detail) {
                if (!a.isDestroyed()) dlg.dismiss();
                if (a.isFinishing()) return;
                // When compression fails, the dialog offers to share the uncompressed original
                // with its own MIME type.
                new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                        .setTitle(R.string.m_share)
                        .setMessage(a.getString(R.string.sh_failed, detail))
                        .setPositiveButton(R.string.sh_original,
                                (d, w) -> chooser(a, it.file, it.mime()))
                        .setNegativeButton(R.string.close, null)
                        .show();
            }
        });
    }

    static void saveToGallery(Activity a, Store.Item it) {
        // RELATIVE_PATH, IS_PENDING and VOLUME_EXTERNAL_PRIMARY need API 29, so older devices get
        // a notice and nothing is written.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Toast.makeText(a, R.string.save_old_android, Toast.LENGTH_LONG).show();
            return;
        }
        Lib.BG.execute(() -> {
            ContentResolver cr = a.getApplicationContext().getContentResolver();
            Uri out = null;
            // File name = app label + screenshot/recording file name.
            String dn = Apps.label(a, it.pkg).replaceAll("[^A-Za-z0-9._-]", "_")
                    + "_" + it.file.getName();
            String rel = (it.video ? Environment.DIRECTORY_MOVIES
                    : Environment.DIRECTORY_PICTURES) + "/Demon";
            try {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, dn);
                cv.put(MediaStore.MediaColumns.MIME_TYPE, it.mime());
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, rel);
                // IS_PENDING=1 keeps the new entry hidden from other apps until the copy finishes
                // and the flag is cleared below.
                cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri coll = it.video
                        ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                        : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                out = cr.insert(coll, cv);
                if (out == null) throw new IOException("no gallery entry");
                try (InputStream in = new FileInputStream(it.file);
                     OutputStream os = cr.openOutputStream(out)) {
                    if (os == null) throw new IOException("no output");
                    // Copies in 64 KiB chunks until read returns end of stream.
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                }
                cv.clear();
                // Clearing IS_PENDING publishes the finished file to the gallery.
                cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
                cr.update(out, cv, null, null);
                Lib.MAIN.post(() -> Toast.makeText(a,
                        a.getString(R.string.saved_gallery, rel), Toast.LENGTH_LONG).show());
            } catch (Exception e) {
                // If the entry was created but a later step failed, it is deleted so no empty or
                // partial item stays in the gallery.
                if (out != null) try { cr.delete(out, null, null); } catch (Exception ig) { }
                Lib.MAIN.post(() -> Toast.makeText(a, R.string.save_failed, Toast.LENGTH_LONG).show());
            }
        });
    }

}
