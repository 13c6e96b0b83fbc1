/*
 * Tests viewing, sharing and saving a stored file, through the item menu and by calling Share
 * directly. Shared files go out as content URIs inside a chooser, and sent() unwraps the intent it
 * carries. Saving to the gallery is checked against Gallery, a provider registered under the
 * MediaStore authority that records the values it receives and writes the file bytes to a temp
 * file.
 */
package app.demon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Viewing, sharing and saving a file, from the item menu and through Share. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private MainActivity a;

    @Before
    public void setUp() {
        // Each test starts from an empty store, so the item lists only hold what the test saves.
        Host.freshFiles();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Intent sent(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Checks the chooser action and returns the intent it wraps.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void bigVideoThatCannotBeShrunkOffersTheOriginal() throws IOException {
        // The zero-filled file is one byte over the limit, so sharing first tries compression.
        // That fails as an unreadable video, and the dialog then offers the original.
        File f = MainTest.save("com.alpha", "20260101_100000.mp4", 0);
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            r.setLength(Compress.LIMIT + 1);
        }
        a.refresh();
        Host.tap(a, Host.texts(a).stream().filter(t -> t.startsWith("Video")).findFirst().get());
        Host.choose(a, R.string.m_share);
        Host.until(() -> shadowOf(Host.dialog()).getMessage() != null);
        assertEquals(a.getString(R.string.sh_failed, "unreadable video"), shadowOf(Host.dialog()).getMessage().toString());
        Host.press(AlertDialog.BUTTON_POSITIVE);
        Intent send = sent(shadowOf(a).getNextStartedActivity());
        assertEquals("video/mp4", send.getType());
        assertEquals(Share.uri(a, f), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void smallFileGoesToTheChooserWithAReadGrant() throws IOException {
        Store.Item it = new Store.Item(MainTest.save("", "20260101_100000.png", 10), "", false);
        Share.share(a, it);
        Intent send = sent(shadowOf(a).getNextStartedActivity());
        Uri u = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI uses the app's file authority, with the path under demos/any for an item with no
        // package.
        assertEquals("content://app.demon.files/demos/any/20260101_100000.png", u.toString());
        // The URI is also set as ClipData and given a read grant, so the receiving app can open
        // it.
        assertEquals(u, send.getClipData().getItemAt(0).getUri());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("image/png", send.getType());
    }

    @Test
    public void viewWithoutAViewerSaysSo() throws IOException {
        // With activity checking on, no viewer resolves, so view shows a toast instead of starting
        // one.
        shadowOf(Host.app()).checkActivities(true);
        Share.view(a, new Store.Item(MainTest.save("", "20260101_100000.png", 10), "", false));
        assertEquals(a.getString(R.string.no_viewer), ShadowToast.getTextOfLatestToast());
    }

    /** The gallery: one entry, written to a file. */
    public static class Gallery extends ContentProvider {
        /**
         * These are static so the test can read what the provider saw after Share has returned.
         */
        static ContentValues made;
        static File out;
        static boolean deleted;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues v) {
            made = new ContentValues(v);
            return Uri.withAppendedPath(uri, "1");
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_WRITE_ONLY);
        }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) {
            // Merges later values, such as the IS_PENDING change, into the saved row.
            made.putAll(v);
            return 1;
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) {
            deleted = true;
            return 1;
        }
    }

    @Test
    public void saveToGalleryWritesAnEntryOrSaysItFailed() throws IOException {
        Host.install("com.alpha", "Alpha", false);
        File f = MainTest.save("com.alpha", "20260101_100000.png", 0);
        Files.write(f.toPath(), new byte[]{1, 2, 3});
        Store.Item it = new Store.Item(f, "com.alpha", false);
        Gallery.out = File.createTempFile("gallery", ".png");
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // The item's file does not exist. The entry is inserted, the copy then fails, the
        // save_failed toast shows, and delete is called on the entry.
        Share.saveToGallery(a, new Store.Item(new File(f.getParent(), "gone.png"), "com.alpha", false));
        Host.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(a.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(Gallery.deleted); // the half-made entry is taken away

        Share.saveToGallery(a, it);
        // The failed save already showed one toast, so a count of 2 means this save has finished.
        Host.until(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(a.getString(R.string.saved_gallery, "Pictures/Demon"), ShadowToast.getTextOfLatestToast());
        // The display name is the app's label, an underscore, then the file name. IS_PENDING ends
        // at 0.
        assertEquals("Alpha_20260101_100000.png", Gallery.made.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(0, (int) Gallery.made.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(Gallery.out.toPath()));
    }
}
