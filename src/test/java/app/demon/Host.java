package app.demon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/** What the system and the user do around the app in the tests. */
final class Host {
    private Host() {}

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** FileProvider keeps the folders of an earlier test's app: each test starts anew. */
    static void freshFiles() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until ok holds, giving background work up to 10 s. */
    static void until(BooleanSupplier ok) {
        long end = System.currentTimeMillis() + 10_000;
        for (idle(); !ok.getAsBoolean(); idle()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Until the background pool has nothing left to do. */
    static void bgDone() {
        ThreadPoolExecutor bg = (ThreadPoolExecutor) Lib.BG;
        until(() -> bg.getActiveCount() == 0 && bg.getQueue().isEmpty());
    }

    /** Hands the started-service intents to CaptureService, as the system would. */
    static void services() {
        ShadowApplication sa = shadowOf(app());
        for (Intent i; (i = sa.getNextStartedService()) != null; idle()) {
            CaptureService live = CaptureService.live;
            if (live != null) live.onStartCommand(i, 0, 1);
            else Robolectric.buildService(CaptureService.class, i).create().startCommand(0, 1);
        }
    }

    /** Installs a launchable app; system apps are not the user's own. */
    static void install(String pkg, String label, boolean system) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        p.applicationInfo.nonLocalizedLabel = label;
        p.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app().getPackageManager()).installPackage(p);
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(c, f);
    }

    /** Every view on the screen, top to bottom. */
    static List<View> views(View v) {
        List<View> out = new ArrayList<>(List.of(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(views(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    static View root(Object screen) {
        return screen instanceof Activity ? ((Activity) screen).getWindow().getDecorView()
                : ((AlertDialog) screen).getWindow().getDecorView();
    }

    /** Every text on the activity's or dialog's screen, top to bottom. */
    static List<String> texts(Object screen) {
        return views(root(screen)).stream().filter(v -> v instanceof TextView)
                .map(v -> ((TextView) v).getText().toString()).collect(Collectors.toList());
    }

    static TextView find(Object screen, String text) {
        return (TextView) views(root(screen)).stream().filter(v -> v instanceof TextView
                && ((TextView) v).getText().toString().equals(text)).findFirst()
                .orElseThrow(() -> new AssertionError("no " + text + " in " + texts(screen)));
    }

    /** Taps the view with that text. */
    static void tap(Object screen, String text) {
        find(screen, text).performClick();
        idle();
    }

    /** Taps the screen's first icon button: settings on the main screen, back on the settings. */
    static void tapIcon(Activity a) {
        views(root(a)).stream().filter(v -> v instanceof ImageView).map(v -> (View) v.getParent())
                .findFirst().get().performClick();
    }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /** Picks that entry of the latest list dialog. */
    static void choose(Activity a, int item) {
        List<CharSequence> items = Arrays.asList(shadowOf(dialog()).getItems());
        shadowOf(dialog()).clickOnItem(items.indexOf(a.getString(item)));
        idle();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }
}
