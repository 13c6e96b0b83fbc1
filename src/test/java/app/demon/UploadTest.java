package app.demon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.WindowManagerGlobal;

import app.demon.host.DemoServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The demo page, against the stand-in server: upload, cancel, refusals, removal. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private final byte[] bytes = new byte[200_000];
    private File pages, vid;
    private DemoServer server;
    private ActivityController<MainActivity> screen;
    private MainActivity a;

    @Before
    public void setUp() throws IOException {
        Host.freshFiles();
        // The fixed seed makes the bytes the same on every run, so they can be compared after the
        // round trip.
        new Random(1).nextBytes(bytes);
        pages = Files.createTempDirectory("pages").toFile();
        server = new DemoServer(0, "key", pages, 1_000_000, "1.0", "");
        // The base address and the key are joined by "|" in one config value.
        Cfg.setDemoForTest(server.base() + "|key");
        Host.install("com.alpha", "Alpha", false);
        vid = MainTest.save("com.alpha", "20260101_100000.mp4", 0);
        Files.write(vid.toPath(), bytes);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        a = screen.get();
    }

    @After
    public void tearDown() {
        server.stop();
        Cfg.setDemoForTest(null);
    }

    private void menu(int item) {
        // Opens the item menu on the first row that starts with "Video", then picks the given
        // entry.
        Host.tap(a, Host.texts(a).stream().filter(t -> t.startsWith("Video")).findFirst().get());
        Host.choose(a, item);
    }

    private Store.Item item() { return Store.items(a).get(0); }

    private File page() { return new File(pages, "com.alpha/" + vid.getName()); }

    private void uploaded() throws IOException {
        // Uploads straight through Upload.put, without the dialog, and records the returned path
        // as the item's upload.
        Store.setUploaded(a, item(), Upload.put(server.base(), "key", "com.alpha", "Alpha", vid, null));
        a.refresh();
    }

    @Test
    public void uploadThenOpenPageAndShareLink() throws IOException {
        menu(R.string.m_upload);
        // Waits for the success title, then checks that the server holds exactly the bytes sent.
        Host.until(() -> shadowOf(Host.dialog()).getTitle().equals(a.getString(R.string.up_ok)));
        assertArrayEquals(bytes, Files.readAllBytes(page().toPath()));
        String path = Store.uploadedPath(a, item());
        assertEquals("com.alpha/" + vid.getName(), path);
        Host.choose(a, R.string.up_open);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(server.base() + path, open.getDataString());
        // Fetching the page address must return the uploaded bytes.
        try (InputStream in = new URL(open.getDataString()).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        // The finished dialog is brought up again directly so that the share-link entry can be
        // chosen.
        UploadUi.done(a, item(), path, null);
        Host.choose(a, R.string.up_share_link);
        Intent link = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(server.base() + path, link.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void uploadOutlivesItsScreen() {
        UploadUi.start(a, item(), null);
        // A turn of the phone closes the screen's windows, the dialog's too
        WindowManagerGlobal.getInstance().closeAll(null, "turned", "Activity");
        screen.destroy();
        // The upload keeps going after the screen is destroyed and still records its path.
        Host.until(() -> !Store.uploadedPath(a, item()).isEmpty());
    }

    @Test
    public void cancelStopsTheUpload() throws InterruptedException {
        CountDownLatch hold = new CountDownLatch(1);
        // Both tasks block Lib.BG until the latch opens, so the upload is still waiting when the
        // negative button is pressed.
        for (int i = 0; i < 2; i++) Lib.BG.execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        menu(R.string.m_upload);
        Host.press(AlertDialog.BUTTON_NEGATIVE);
        hold.countDown();
        // After release, the background work and then the main looper are run dry before checking
        // that nothing reached the server.
        Host.bgDone();
        Host.idle();
        assertFalse(page().exists());
        assertEquals("", Store.uploadedPath(a, item()));
        assertFalse(Host.dialog().isShowing());
    }

    @Test
    public void wrongKeyIsRefused() {
        Cfg.setDemoForTest(server.base() + "|wrong");
        menu(R.string.m_upload);
        Host.until(() -> shadowOf(Host.dialog()).getMessage() != null);
        // A wrong key gets its own failure text, and no page is written.
        assertEquals(a.getString(R.string.up_failed, "the server did not accept the key"),
                shadowOf(Host.dialog()).getMessage().toString());
        assertFalse(page().exists());
    }

    @Test
    public void removeTakesItOffThePage() throws IOException {
        uploaded();
        menu(R.string.up_remove);
        // Confirms removal. The page and the stored path are both gone once the up_removed toast
        // shows.
        Host.press(AlertDialog.BUTTON_POSITIVE);
        Host.until(() -> a.getString(R.string.up_removed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(page().exists());
        assertEquals("", Store.uploadedPath(a, item()));
    }

    @Test
    public void deletingAnUploadedItemTakesItOffThePage() throws IOException {
        uploaded();
        menu(R.string.m_delete);
        // An uploaded item asks whether to remove it from the server as well. Confirming deletes
        // both the local file and the page.
        assertEquals(a.getString(R.string.delete_ask_server), shadowOf(Host.dialog()).getMessage().toString());
        Host.press(AlertDialog.BUTTON_POSITIVE);
        Host.until(() -> !vid.exists());
        assertFalse(page().exists());
    }

    @Test
    public void addressesAndRefusals() throws IOException {
        // The app name is lowercased and the values form-encoded, so a space becomes "+" and "&"
        // becomes "%26". Null values give empty parameters, and delUrl encodes "/" as %2F.
        assertEquals("http://h/up?app=com.app&name=a+b.mp4&title=T%26x",
                Upload.upUrl("http://h/", "Com.App", "a b.mp4", "T&x"));
        assertEquals("http://h/up?app=&name=n&title=", Upload.upUrl("http://h/", null, "n", null));
        assertEquals("http://h/del?app=com.app&name=a%2Fb", Upload.delUrl("http://h/", "Com.App", "a/b"));
        assertEquals("the server is full", Upload.describe(507));
        assertEquals("too many tries, wait a few minutes", Upload.describe(429));
        assertEquals("the server answered 500", Upload.describe(500));

        // One byte over the server's 1 000 000 limit. The 413 answer comes back as a Failure with
        // its code and a readable message.
        Files.write(vid.toPath(), new byte[1_000_001]);
        try {
            Upload.put(server.base(), "key", "com.alpha", "", vid, null);
            fail();
        } catch (Upload.Failure e) {
            assertEquals(413, e.code);
            assertEquals("the file is too big", e.getMessage());
        }
        // Nothing was ever stored under this name, so remove returns false.
        assertFalse(Upload.remove(server.base(), "key", "com.alpha", vid.getName()));
    }

    @Test
    public void answersWithoutAPathFail() throws IOException {
        // An array lets the handler read a body the loop below changes.
        String[] body = {"{}"};
        HttpServer odd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        odd.createContext("/", ex -> {
            // The request body is read fully before the reply is sent.
            ex.getRequestBody().readAllBytes();
            byte[] b = body[0].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        odd.start();
        String base = "http://127.0.0.1:" + odd.getAddress().getPort() + "/";
        try {
            // Both answers have status 200. One is JSON with no page address and one is not JSON
            // at all, and each gives its own message while the Failure keeps code 200.
            for (String[] c : new String[][]{{"{}", "no page address in the answer"}, {"<html>", "unreadable answer"}}) {
                body[0] = c[0];
                try {
                    Upload.put(base, "key", "com.alpha", "", vid, null);
                    fail();
                } catch (Upload.Failure e) {
                    assertEquals(c[1], e.getMessage());
                    assertEquals(200, e.code);
                }
            }
        } finally {
            odd.stop(0);
        }
    }
}
