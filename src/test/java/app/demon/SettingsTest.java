/*
 * Covers the settings menu reached through the top icon: the update check against a live feed, the
 * note posted after an update, help, terms, and the about dialog with its payment choices. Each
 * update check starts its own server and stops it once the answer dialog shows. tearDown stops any
 * server still held and resets config so no feed or payment number leaks between tests.
 */
package app.demon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import app.demon.host.DemoServer;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Settings: the update check, the update note, help, terms and about with its payments. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainActivity a;
    private DemoServer server;

    @Before
    public void setUp() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Only set if a check failed before it could stop and clear the server itself.
        if (server != null) server.stop();
        Cfg.setForTest(null, null, null, null, null);
    }

    /** Taps the update button with the feed of a server that offers that version. */
    private String check(String feedPath, String version) throws IOException {
        // The server's fourth argument is its size limit. The version it offers and the download
        // link come next.
        server = new DemoServer(0, "key", Files.createTempDirectory("p").toFile(), 1000, version,
                "http://127.0.0.1/demon.apk");
        Cfg.setForTest(server.base() + feedPath, null, null, null, null);
        // The current dialog is saved before the tap, so the wait below ends only when a different
        // dialog has appeared.
        AlertDialog before = Host.dialog();
        Host.tap(a, UpdateCheck.label(a) + " · version 1.0");
        Host.until(() -> Host.dialog() != before);
        // The answer is already in the dialog, so stopping the server now does not change it.
        server.stop();
        server = null;
        return shadowOf(Host.dialog()).getMessage().toString();
    }

    @Test
    public void updateCheckAgainstTheFeed() throws IOException {
        Host.tapIcon(a);
        assertEquals("Version 1.1 is out; you have 1.0.", check("feed", "1.1"));
        Host.press(AlertDialog.BUTTON_POSITIVE);
        // The positive button opens the download link from the feed.
        assertEquals("http://127.0.0.1/demon.apk", shadowOf(a).getNextStartedActivity().getDataString());
        assertEquals("You have the newest version, 1.0.", check("feed", "1.0"));
        // When the app is current there is nothing to download, so the positive button is hidden.
        assertEquals(android.view.View.GONE, Host.dialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        // Nothing is served at "nothing", so the server's 404 shows in the message.
        assertEquals("Could not check: the server answered 404.", check("nothing", "1.1"));
    }

    @Test
    public void afterReplacedPostsTheNote() {
        // The receiver is called directly with the package-replaced action.
        new UpdateReceiver().onReceive(a, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        Notification n = shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(R.drawable.ic_refresh, n.getSmallIcon().getResId());
        assertEquals("Now version 1.0", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void helpAndTerms() {
        Host.tapIcon(a);
        Host.tap(a, a.getString(R.string.help));
        assertTrue(Host.texts(Host.dialog()).contains(a.getString(R.string.help_text)));
        Host.tap(a, a.getString(R.string.terms));
        String terms = String.join("\n", Host.texts(Host.dialog()));
        assertTrue(terms.contains("Questions and support: " + a.getString(R.string.contact_email)));
        // The {CONTACT} placeholder in the terms must be replaced by the contact address.
        assertFalse(terms.contains("{CONTACT}"));
    }

    @Test
    public void aboutOffersPaymentsWhereSetUp() {
        Host.tapIcon(a);
        Host.tap(a, a.getString(R.string.about));
        List<String> t = Host.texts(Host.dialog());
        assertTrue(t.containsAll(List.of("😈", "Demon 1.0", a.getString(R.string.about_tagline))));
        // Without payment numbers in config, no Swish row is offered.
        assertFalse(t.contains("Swish"));

        Cfg.setForTest(null, "070-123 45 67", "0701234567", null, null);
        Host.install(Pay.SWISH_PKG, "Swish", false);
        Host.tap(a, a.getString(R.string.about));
        // The Swish link carries the app name as the message.
        Host.tap(Host.dialog(), "Swish");
        Intent swish = shadowOf(a).getNextStartedActivity();
        assertEquals(Pay.SWISH_PKG, swish.getPackage());
        assertEquals("https://app.swish.nu/1/p/sw/?sw=46701234567&msg=Demon", swish.getDataString());
        // Tapping before any payment app is present gives the not-installed toast. Once a package
        // is installed, a toast instead shows the number to pay.
        Host.tap(Host.dialog(), "Vipps / MobilePay");
        assertEquals("Vipps or MobilePay is not installed.", ShadowToast.getTextOfLatestToast());
        android.content.pm.PackageInfo p = new android.content.pm.PackageInfo();
        p.packageName = "no.dnb.vipps";
        shadowOf(a.getPackageManager()).installPackage(p);
        Host.tap(Host.dialog(), "Vipps / MobilePay");
        assertEquals("Open Vipps or MobilePay and pay to +46701234567.", ShadowToast.getTextOfLatestToast());
    }
}
