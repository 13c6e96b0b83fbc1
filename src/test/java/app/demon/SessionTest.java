/*
 * Drives whole capture sessions from MainActivity: consent, the foreground service, its
 * notification actions, and the files that end up in the store. setUp installs one app, stores it
 * as the last chosen package and grants notifications, so every session targets that app. Time is
 * moved on by idling the main looper, and CaptureService.live shows whether a session is still
 * running.
 */
package app.demon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.os.Looper;

import app.demon.host.ScreenCapture;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Capture sessions from the main screen, through the stand-in screen capture. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private static final String PKG = "com.example.shown";
    private MainActivity a;

    @Before
    public void setUp() {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Host.install(PKG, "Shown", false);
        Store.setLastPkg(Host.app(), PKG);
        // The activity is built after setLastPkg so it starts with PKG already chosen.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void consent(String button, int result) {
        // Taps the shots or record button, which must ask for a result. That request is answered
        // with the given code, carrying an empty Intent only on RESULT_OK. Idling the looper then
        // lets the reply be handled.
        Host.tap(a, a.getString(button.equals("shots") ? R.string.btn_shots : R.string.btn_record));
        ShadowActivity sa = shadowOf(a);
        ShadowActivity.IntentForResult asked = sa.getNextStartedActivityForResult();
        assertNotNull(asked);
        sa.receiveResult(asked.intent, result, result == Activity.RESULT_OK ? new Intent() : null);
        Host.idle();
    }

    private Notification note(int id) {
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        // Both 7001, the running-session note, and 7002, the finished note, are read through this.
        return shadowOf(nm).getNotification(id);
    }

    private static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static ScreenCapture.Recorder recorder() {
        // Reads the private field "rec" of the live service by reflection, so renaming that field
        // breaks these tests.
        return Shadow.extract(ReflectionHelpers.getField(CaptureService.live, "rec"));
    }

    private File recording() {
        // Exactly one file must exist in the app's folder after a session.
        File[] f = new File(Store.root(a), PKG).listFiles();
        assertEquals(1, f.length);
        return f[0];
    }

    @Test
    public void screenshotSession() throws Exception {
        consent("shots", Activity.RESULT_OK);
        // Granting consent also launches the chosen app.
        assertEquals(PKG, shadowOf(a).getNextStartedActivity().getPackage());
        Host.services();
        assertNotNull(CaptureService.live);
        Notification n = note(7001);
        assertEquals(a.getString(R.string.n_ready, "Shown"), title(n));
        assertEquals(a.getString(R.string.a_picture), n.actions[0].title.toString());
        assertEquals(a.getString(R.string.a_end), n.actions[1].title.toString());
        assertTrue(Host.texts(a).contains(a.getString(R.string.session_running)));

        n.actions[0].actionIntent.send();
        Host.services();
        // 1.9 s of main-looper time passes before the test waits for the new picture entry.
        later(1900);
        File dir = new File(Store.root(a), PKG);
        Host.until(() -> Host.texts(a).stream().anyMatch(t -> t.startsWith(a.getString(R.string.kind_picture))));
        assertEquals(1, dir.listFiles().length);
        Bitmap shot = BitmapFactory.decodeFile(dir.listFiles()[0].getPath());
        // The saved picture must carry the colour ScreenCapture paints.
        assertEquals(ScreenCapture.screen, shot.getPixel(3, 3));
        assertEquals(a.getString(R.string.n_shots_text, 1),
                String.valueOf(note(7001).extras.getCharSequence(Notification.EXTRA_TEXT)));

        // The second action ends the session. The screen then shows the start button and the app
        // name again.
        note(7001).actions[1].actionIntent.send();
        Host.services();
        assertNull(CaptureService.live);
        assertTrue(Host.texts(a).contains(a.getString(R.string.btn_shots)));
        assertTrue(Host.texts(a).contains("Shown"));
    }

    @Test
    public void recordingSession() throws Exception {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The permission is granted first, so turning the mic switch on leads to a MIC audio
        // source.
        Host.tap(a, a.getString(R.string.mic_switch));
        consent("record", Activity.RESULT_OK);
        Host.services();
        // A three-step countdown shows in the title, one step per second, before recording starts.
        for (int left = 3; left > 0; left--) {
            assertEquals(a.getString(R.string.n_count, left), title(note(7001)));
            later(1000);
        }
        assertEquals(a.getString(R.string.n_rec, "Shown"), title(note(7001)));
        assertEquals(MediaRecorder.AudioSource.MIC, recorder().getAudioSource());
        later(5000);
        note(7001).actions[0].actionIntent.send();
        Host.services();
        assertEquals(a.getString(R.string.n_saving), title(note(7001)));
        Host.until(() -> CaptureService.live == null);
        // 5 s at 30 frames a second, less the 2 s that Store.trimSeconds cuts by default
        assertEquals(90 * 1000, recording().length());
        assertEquals(a.getString(R.string.n_done), title(note(7002)));
        assertTrue(Host.texts(a).stream().anyMatch(t -> t.startsWith(a.getString(R.string.kind_video))));
    }

    @Test
    public void endFromMainScreenWithoutMicOrTrim() {
        // The mic setting is on, but without RECORD_AUDIO granted the recorder keeps audio source
        // 0.
        Store.setMic(a, true);
        Store.setTrimSeconds(a, 0);
        consent("record", Activity.RESULT_OK);
        Host.services();
        later(3000);
        assertEquals(0, recorder().getAudioSource());
        later(5000);
        Host.tap(a, a.getString(R.string.end_session));
        Host.services();
        Host.until(() -> CaptureService.live == null);
        // With trimming off, all 150 frames of the 5 s stay.
        assertEquals(150 * 1000, recording().length());
        assertTrue(Host.texts(a).contains(a.getString(R.string.btn_record)));
    }

    @Test
    public void consentRefused() {
        // A refused consent shows a toast and starts no service.
        consent("shots", Activity.RESULT_CANCELED);
        assertEquals(a.getString(R.string.capture_denied), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }
}
