/*
 * Checks the rules the jobs use, each called directly on a plain Activity with no screen flow.
 * These cover stored settings and file naming, payment numbers and links, when and how hard a
 * video is compressed, trimming, and update-check messages. Several tests change config through
 * Cfg.setForTest, and tearDown clears it to nulls again so later tests start unconfigured.
 */
package app.demon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.net.Uri;

import app.demon.host.DemoServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Serves only as the Context that Store, Pay and Compress read preferences and folders from.
     */
    private final Activity a = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() {
        // Clears every config slot so that a feed address or payment number set by one test does
        // not reach the next.
        Cfg.setForTest(null, null, null, null, null);
    }

    @Test
    public void storeSettingsAreNormalised() {
        // The quality defaults to 720, and setting 480 leaves the reading at 720. The trim setting
        // keeps 0 but reads 5 back as the default 2.
        assertEquals(720, Store.quality(a));
        Store.setQuality(a, 480);
        assertEquals(720, Store.quality(a));
        assertEquals(2, Store.trimSeconds(a));
        Store.setTrimSeconds(a, 0);
        assertEquals(0, Store.trimSeconds(a));
        Store.setTrimSeconds(a, 5);
        assertEquals(2, Store.trimSeconds(a));
        assertTrue(Store.shareSmall(a) && Store.onlyMine(a) && !Store.mic(a));
        // A null package reads back as the empty string, not null.
        Store.setLastPkg(a, null);
        assertEquals("", Store.lastPkg(a));
    }

    @Test
    public void storeFilesPerAppNewestFirst() throws IOException {
        // A picture is filed under root/<package> and named with an 8-digit date, an underscore
        // and 6 digits of time.
        File first = Store.newFile(a, "com.alpha", false);
        assertEquals(new File(Store.root(a), "com.alpha"), first.getParentFile());
        assertTrue(first.getName().matches("\\d{8}_\\d{6}\\.png"));
        Files.write(first.toPath(), new byte[]{1});
        File second = Store.newFile(a, "com.alpha", false);
        // A second name is only checked when both files fall in the same second, because the clock
        // can tick between the calls. A clash then gets a "_2" suffix.
        if (second.getName().substring(0, 15).equals(first.getName().substring(0, 15))) {
            assertEquals(first.getName().replace(".png", "_2.png"), second.getName());
        }
        // An empty package with video true goes to the Store.ANY folder.
        File any = Store.newFile(a, "", true);
        assertEquals(Store.ANY, any.getParentFile().getName());
        Files.write(any.toPath(), new byte[]{1, 2});
        // The clip is dated 5 s after the picture so it must sort first.
        any.setLastModified(first.lastModified() + 5000);
        // An empty .png and a non-media .txt sit in the same folder. Neither is listed, and the
        // unwritten second file is not either, which leaves exactly 2 items.
        Files.write(new File(any.getParentFile(), "empty.png").toPath(), new byte[0]);
        Files.write(new File(any.getParentFile(), "notes.txt").toPath(), new byte[]{1});
        List<Store.Item> items = Store.items(a);
        assertEquals(2, items.size());
        assertEquals(any, items.get(0).file);
        assertEquals("", items.get(0).pkg);
        assertTrue(items.get(0).video);
        assertEquals("com.alpha", items.get(1).pkg);
        assertEquals("image/png", items.get(1).mime());
    }

    @Test
    public void uploadedPathsArePerAppAndFile() throws IOException {
        // The two items share a file name but not a package, so the stored path must be keyed by
        // both.
        Store.Item mine = new Store.Item(MainTest.save("com.Alpha", "x.mp4", 1), "com.Alpha", true);
        Store.Item other = new Store.Item(MainTest.save("com.beta", "x.mp4", 1), "com.beta", true);
        Store.setUploaded(a, mine, "com.alpha/x.mp4");
        assertEquals("com.alpha/x.mp4", Store.uploadedPath(a, mine));
        assertEquals("", Store.uploadedPath(a, other));
        Store.clearUploaded(a, mine);
        assertEquals("", Store.uploadedPath(a, mine));
    }

    @Test
    public void payNumbersAndLinks() {
        // Each accepted form ends up as 46 followed by the national digits. This holds with "+"
        // and separators, with a "00" prefix, and with a leading 0 in place of the country code.
        // Too few or too many digits, or null, give "".
        assertEquals("46701234567", Pay.swishNumber("+46 70-123 45 67"));
        assertEquals("46701234567", Pay.swishNumber("0046701234567"));
        assertEquals("46701234567", Pay.swishNumber("070 123 45 67"));
        assertEquals("", Pay.swishNumber("4612345"));
        assertEquals("", Pay.swishNumber("46123456789012"));
        assertEquals("", Pay.swishNumber(null));
        assertEquals("+46701234567", Pay.vippsNumber("0701234567"));
        // The "&" and "=" are dropped and the ends trimmed, so " & " leaves two spaces. "a&"
        // repeated 60 times leaves 60 a's, which are cut to 50.
        assertEquals("Hi  bye1", Pay.cleanMessage(" Hi & bye=1 "));
        assertEquals(50, Pay.cleanMessage("a&".repeat(60)).length());
        assertEquals("https://app.swish.nu/1/p/sw/?sw=46701234567&msg=Hi%20there",
                Pay.swishUrl("0701234567", "Hi there"));
        // A message that cleans down to nothing drops the msg parameter altogether, and a bad
        // number gives no link at all.
        assertEquals("https://app.swish.nu/1/p/sw/?sw=46701234567", Pay.swishUrl("0701234567", "&&"));
        assertEquals("", Pay.swishUrl("123", "Hi"));
        // The data parameter holds JSON with the normalised payee and the message, with the quotes
        // stripped. Both fields are marked not editable.
        String data = Uri.parse(Pay.swishDataUrl("0701234567", "Hi \"x\"")).getQueryParameter("data");
        assertEquals("{\"version\":1,\"payee\":{\"value\":\"46701234567\",\"editable\":false},"
                + "\"message\":{\"value\":\"Hi x\",\"editable\":false}}", data);
    }

    @Test
    public void payOpensOnlyWhatCanBeOpened() {
        // The second config slot is the number openSwish uses. Here "123" is rejected and returns
        // 2 before any app lookup.
        Cfg.setForTest(null, "123", "0701234567", null, null);
        assertEquals(2, Pay.openSwish(a, "m")); // a bad number, before asking for Swish
        Cfg.setForTest(null, "0701234567", "0701234567", null, null);
        // A valid number with no Swish app installed returns 1.
        assertEquals(1, Pay.openSwish(a, "m"));
        Host.install(Pay.SWISH_PKG, "Swish", false);
        // From here an intent only starts if some activity resolves it. None does, so both links
        // fail and the result is 2.
        shadowOf(Host.app()).checkActivities(true);
        assertEquals(2, Pay.openSwish(a, "m")); // installed, but nothing takes either link
        Host.install("dk.danskebank.mobilepay", "MobilePay", false);
        // openVipps returns 0 and starts the first payment app found. It also copies the third
        // slot's number, normalised to +46, to the clipboard.
        assertEquals(0, Pay.openVipps(a));
        assertEquals("dk.danskebank.mobilepay", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
        assertEquals("+46701234567", a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void compressRules() throws IOException {
        File f = MainTest.save("", "v.mp4", 0);
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            // A file of exactly LIMIT bytes needs no compression, and one byte more does. Only
            // videos count, and only while shareSmall is on.
            r.setLength(Compress.LIMIT);
        }
        assertFalse(Compress.needed(a, new Store.Item(f, "", true)));
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            r.setLength(Compress.LIMIT + 1);
        }
        assertTrue(Compress.needed(a, new Store.Item(f, "", true)));
        assertFalse(Compress.needed(a, new Store.Item(f, "", false)));
        Store.setShareSmall(a, false);
        assertFalse(Compress.needed(a, new Store.Item(f, "", true)));

        // Expected bitrates: duration 0 gives the floor, 60 000 ms gives 1 266 666, and audio
        // takes AUDIO_BPS out of that. Two hours is clamped up to the floor, and 1 ms is capped at
        // 50 000 000.
        assertEquals(Compress.MIN_VIDEO_BPS, Compress.videoBitrate(0, false));
        assertEquals(1_266_666, Compress.videoBitrate(60_000, false));
        assertEquals(1_266_666 - Compress.AUDIO_BPS, Compress.videoBitrate(60_000, true));
        assertEquals(Compress.MIN_VIDEO_BPS, Compress.videoBitrate(7_200_000, true));
        assertEquals(50_000_000, Compress.videoBitrate(1, false));
        // Below 1 500 000 bps a 1080 short side drops to 540. At exactly 1 500 000 it stays, and
        // 540 never goes lower.
        assertEquals(540, Compress.targetShortSide(1_499_999, 1080));
        assertEquals(1080, Compress.targetShortSide(1_500_000, 1080));
        assertEquals(540, Compress.targetShortSide(1, 540));
        assertEquals(540, Compress.shrink(720));
        assertEquals(240, Compress.shrink(300));
        // A last size of 0, or one far under the limit, leaves the bitrate as it is. A 12 000
        // 000-byte result lowers 1 200 000 to 807 500, and a huge one stops at the floor.
        assertEquals(1_200_000, Compress.retryBitrate(1_200_000, 0));
        assertEquals(807_500, Compress.retryBitrate(1_200_000, 12_000_000));
        assertEquals(1_200_000, Compress.retryBitrate(1_200_000, 1_000));
        assertEquals(Compress.MIN_VIDEO_BPS, Compress.retryBitrate(200_000, 100_000_000));
    }

    /** A stand-in recording of so many frames, 30 a second. */
    private File recording(int frames) throws IOException {
        // The file is written as frames of 1000 zero bytes, so its length tells the frame count.
        File f = MainTest.save("", "r.mp4", 0);
        try (FileOutputStream out = new FileOutputStream(f)) {
            for (int i = 0; i < frames; i++) out.write(new byte[1000]);
        }
        return f;
    }

    @Test
    public void trimCutsOnlyWhatLeavesASecond() throws IOException {
        // 60 frames make 2 s. Cutting 1500 ms would leave 0.5 s, so it is refused and the file
        // keeps 60 000 bytes. Cutting 500 ms leaves 1.5 s, which is 45 frames or 45 000 bytes, and
        // no ".tmp" file is left behind.
        File f = recording(60);
        assertFalse(Trim.cutEnd(f, 0));
        assertFalse(Trim.cutEnd(f, 1500)); // 2 s less 1.5 s is under a second
        assertEquals(60_000, f.length());
        assertTrue(Trim.cutEnd(f, 500));
        assertEquals(45_000, f.length());
        assertFalse(new File(f.getPath() + ".tmp").exists());
    }

    @Test
    public void updateStatusSaysWhy() throws IOException {
        // Versions compare part by part as numbers, so 10 beats 9. A missing part equals 0, and a
        // "-beta" suffix is ignored.
        assertTrue(UpdateCheck.compare("1.10", "1.9") > 0);
        assertEquals(0, UpdateCheck.compare("1.2", "1.2.0"));
        assertEquals(0, UpdateCheck.compare("1.2-beta", "1.2"));

        UpdateCheck.status(a);
        assertEquals("No update feed is set up in this build.", message());
        File pages = Files.createTempDirectory("p").toFile();
        // The server's page at app/page is HTML, not a feed, so the check must report an
        // unreadable answer.
        Files.write(Files.createDirectories(new File(pages, "app").toPath()).resolve("page"), "<html>".getBytes());
        DemoServer server = new DemoServer(0, "k", pages, 10, "1", "");
        Cfg.setForTest(server.base() + "app/page", null, null, null, null);
        UpdateCheck.status(a);
        assertEquals("Could not check: the answer was unreadable.", message());
        // With the server stopped the same address gives the connection message.
        server.stop();
        UpdateCheck.status(a);
        assertEquals("Could not check: no connection to the update server.", message());
    }

    /** The message of the next dialog. */
    private String message() {
        // It waits for a showing dialog, then dismisses it after reading, so the next call waits
        // for a new dialog instead of rereading this one.
        Host.until(() -> Host.dialog() != null && Host.dialog().isShowing());
        String m = shadowOf(Host.dialog()).getMessage().toString();
        Host.dialog().dismiss();
        return m;
    }
}
