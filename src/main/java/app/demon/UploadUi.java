/*
 * Wraps Upload in dialogs. start shows a progress dialog, runs Upload.put through Lib.BG and posts
 * progress and results back through Lib.MAIN. On success it records the address with
 * Store.setUploaded and offers follow-up actions through done. remove asks first, then calls
 * Upload.remove and clears the record. An AtomicBoolean shared between the dialog's cancel button
 * and the progress callback is how a cancel reaches the running upload.
 */
package app.demon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.atomic.AtomicBoolean;

/** Dialogs around sending a recording to the demo page. */
final class UploadUi {
    private UploadUi() {}

    /** True when a demo page is set up and the recording belongs to an app. */
    static boolean available(Store.Item it) {
        // Items with a blank package come from the ANY folder and cannot be uploaded.
        return Cfg.demoConfigured() && it.pkg != null && !it.pkg.isEmpty();
    }

    /** The full address of an uploaded page. */
    static String pageUrl(String pagePath) {
        // The stored path is appended to the configured URL as it stands.
        return Cfg.demoUrl() + pagePath;
    }

    /** Sends the file with a progress dialog and remembers the page's address. */
    static void start(Activity a, Store.Item it, Runnable onChanged) {
        // Set by the cancel button and read by the progress callback on the worker side, so it
        // must be safe across threads.
        AtomicBoolean cancelled = new AtomicBoolean(false);
        TextView num = Ui.text(a, a.getString(R.string.up_working, 0), 16, Ui.TEXT, false);
        num.setPadding(Ui.dp(a, 24), Ui.dp(a, 16), Ui.dp(a, 24), Ui.dp(a, 8));
        // Not cancelable, so back or an outside tap cannot close the dialog without setting the
        // flag.
        AlertDialog dlg = new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.m_upload).setView(num).setCancelable(false)
                .setNegativeButton(R.string.cancel, (d, w) -> cancelled.set(true))
                .show();
        // The label is looked up before the work is handed off.
        String title = Apps.label(a, it.pkg);
        Lib.BG.execute(() -> {
            try {
                String path = Upload.put(Cfg.demoUrl(), Cfg.demoKey(), it.pkg, title, it.file, (sent, total) -> {
                    // Example: 30 MB sent of 120 MB shows 25; a total of zero or less shows 0,
                    // which avoids dividing by zero.
                    int p = total <= 0 ? 0 : (int) (sent * 100 / total);
                    Lib.MAIN.post(() -> num.setText(a.getString(R.string.up_working, p)));
                    // Returning false makes put throw its "cancelled" Failure.
                    return !cancelled.get();
                });
                Lib.MAIN.post(() -> {
                    // The address is saved first, even if the activity has since gone away.
                    Store.setUploaded(a, it, path);
                    if (!a.isDestroyed()) dlg.dismiss();
                    if (!a.isFinishing()) done(a, it, path, onChanged);
                    if (onChanged != null) onChanged.run();
                });
            } catch (Exception e) {
                Lib.MAIN.post(() -> {
                    if (!a.isDestroyed()) dlg.dismiss();
                    // No error dialog after a cancel; a null message falls back to the exception's
                    // class name.
                    if (!cancelled.get() && !a.isFinishing())
                        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                                .setTitle(R.string.m_upload)
                                .setMessage(a.getString(R.string.up_failed, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()))
                                .setPositiveButton(R.string.close, null)
                                .show();
                });
            }
        });
    }

    /** What to do with a freshly uploaded recording. */
    static void done(Activity a, Store.Item it, String path, Runnable onChanged) {
        String[] items = {
                a.getString(R.string.up_open),
                a.getString(R.string.up_share_link),
                a.getString(R.string.m_share),
                a.getString(R.string.m_save),
                a.getString(R.string.up_done),
        };
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.up_ok)
                .setItems(items, (d, which) -> {
                    // The last entry, index 4, has no branch, so picking it only closes the
                    // dialog.
                    if (which == 0) openPage(a, path);
                    else if (which == 1) shareLink(a, path);
                    else if (which == 2) Share.share(a, it);
                    else if (which == 3) Share.saveToGallery(a, it);
                })
                .show();
    }

    /** Opens the page in a viewer; a toast if there is none. */
    static void openPage(Activity a, String path) {
        try {
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl(path))));
        } catch (Exception e) {
            Toast.makeText(a, R.string.no_viewer, Toast.LENGTH_LONG).show();
        }
    }

    /** Shares the page's address as text. */
    static void shareLink(Activity a, String path) {
        Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, pageUrl(path));
        a.startActivity(Intent.createChooser(i, a.getString(R.string.share_title)));
    }

    /** Asks, then takes the recording off the page. */
    static void remove(Activity a, Store.Item it, Runnable onChanged) {
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setMessage(R.string.up_remove_ask)
                .setPositiveButton(R.string.up_remove, (d, w) -> {
                    Lib.BG.execute(() -> {
                        try {
                            // The reply's boolean is not used: any answer without an exception
                            // clears the local record.
                            Upload.remove(Cfg.demoUrl(), Cfg.demoKey(), it.pkg, it.file.getName());
                            Lib.MAIN.post(() -> {
                                Store.clearUploaded(a, it);
                                Toast.makeText(a, R.string.up_removed, Toast.LENGTH_LONG).show();
                                if (onChanged != null) onChanged.run();
                            });
                        } catch (Exception e) {
                            // On failure the upload record is kept, so the item still shows as
                            // uploaded.
                            Lib.MAIN.post(() -> Toast.makeText(a, a.getString(R.string.up_failed, e.getMessage()), Toast.LENGTH_LONG).show());
                        }
                    });
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
