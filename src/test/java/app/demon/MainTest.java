package app.demon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.EditText;
import android.widget.Switch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The main screen: start, settings, the picker, the mic switch and the saved list. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private MainActivity a;

    @Before
    public void setUp() {
        Host.freshFiles();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static File save(String pkg, String name, int bytes) throws IOException {
        File f = new File(Store.newFile(Host.app(), pkg, name.endsWith(".mp4")).getParentFile(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[bytes]);
        }
        return f;
    }

    @Test
    public void settingsOpenAndBackReturns() {
        assertEquals(Arrays.asList("Demon", a.getString(R.string.main_hint)), Host.texts(a).subList(0, 2));
        Host.tapIcon(a);
        assertTrue(Host.texts(a).contains(a.getString(R.string.set_quality)));
        Host.tap(a, a.getString(R.string.q_1080));
        assertEquals(1080, Store.quality(a));
        Host.tapIcon(a); // the back arrow
        assertTrue(Host.texts(a).contains(a.getString(R.string.btn_shots)));
    }

    @Test
    public void pickerFiltersAndStoresTheChoice() {
        Host.install("com.zeta", "Zeta", false);
        Host.install("com.alpha", "Alpha", false);
        Host.install("com.sys", "Sys", true);
        Host.tap(a, a.getString(R.string.pick_none));
        AlertDialog d = Host.dialog();
        List<String> rows = Host.texts(d);
        int none = rows.indexOf(a.getString(R.string.pick_none));
        assertEquals(Arrays.asList("No app", "Alpha", "Zeta"), rows.subList(none, none + 3));
        Host.tap(d, a.getString(R.string.pick_all));
        assertFalse(Store.onlyMine(a));
        assertTrue(Host.texts(d).contains("Sys"));
        EditText search = (EditText) Host.views(Host.root(d)).stream().filter(v -> v instanceof EditText).findFirst().get();
        search.setText("zz");
        search.setMinHeight(300); // taller than its centred text
        Host.idle();
        assertTrue(Host.texts(d).contains(a.getString(R.string.pick_empty)));
        float[] bar = new float[2];
        ((FixedCursorEditText) search).onDraw(new Canvas() {
            @Override public void drawRect(float l, float t, float r, float b, Paint p) { bar[0] = t; bar[1] = b; }
        });
        assertEquals(150, (bar[0] + bar[1]) / 2, 5);
        search.setText("ALPHA");
        Host.tap(d, "Alpha");
        assertEquals("com.alpha", Store.lastPkg(a));
        assertFalse(d.isShowing());
        assertTrue(Host.texts(a).contains("Alpha"));
    }

    @Test
    public void refusedPermissionsSayWhy() {
        Host.tap(a, a.getString(R.string.mic_switch));
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        a.onRequestPermissionsResult(2, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(a.getString(R.string.mic_denied), ShadowToast.getTextOfLatestToast());
        assertFalse(Store.mic(a));
        assertFalse(((Switch) Host.find(a, a.getString(R.string.mic_switch))).isChecked());

        Host.tap(a, a.getString(R.string.btn_record));
        a.onRequestPermissionsResult(3, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(a.getString(R.string.notif_blocked), ShadowToast.getTextOfLatestToast());
        // permission requests only, no screen-capture consent
        for (ShadowActivity.IntentForResult i; (i = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(1, i.requestCode);
        }
    }

    @Test
    public void savedListGroupsByAppAndDeletes() throws IOException {
        Host.install("com.alpha", "Alpha", false);
        File pic = save("com.alpha", "20260101_100000.png", 2048);
        File vid = save("", "20260101_110000.mp4", 4096);
        vid.setLastModified(pic.lastModified() + 60_000);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> t = Host.texts(a);
        int other = t.indexOf(a.getString(R.string.group_other)), alpha = t.indexOf("Alpha");
        assertTrue(other > 0 && alpha > other);
        assertTrue(t.get(other + 1).startsWith(a.getString(R.string.kind_video) + " · "));
        assertTrue(t.get(alpha + 1).endsWith(" · 2.0 kB"));

        Host.tap(a, t.get(alpha + 1));
        Host.choose(a, R.string.m_view);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        assertEquals("content://app.demon.files/demos/com.alpha/" + pic.getName(),
                view.getData().toString());

        Host.tap(a, t.get(alpha + 1));
        Host.choose(a, R.string.m_delete);
        assertEquals(a.getString(R.string.delete_ask), shadowOf(Host.dialog()).getMessage().toString());
        Host.press(AlertDialog.BUTTON_POSITIVE);
        Host.until(() -> !Host.texts(a).contains("Alpha"));
        assertFalse(pic.exists());
        assertTrue(vid.exists());
    }
}
