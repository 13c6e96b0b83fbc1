// The start: runs the app in its host here, Robolectric, with the stand-ins of stubs/. It starts the
// stand-in demo page and update feed, points the app at them, launches MainActivity and prints what
// the main screen shows, top to bottom. Not a test: it asserts nothing.
//   mvn -q test -Dtest=Start
package app.demon;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.demon.host.DemoServer;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        DemoServer server = new DemoServer(0, "demo-key",
                Files.createTempDirectory("demo-pages").toFile(), 100_000_000L, "1.0", "");
        Cfg.setDemoForTest(server.base() + "|demo-key");
        Cfg.setForTest(server.base() + "feed", null, null, null, null);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Demo page and update feed at " + server.base());
        print(a.getWindow().getDecorView());
        server.stop();
    }

    private static void print(View v) {
        if (v instanceof TextView) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
