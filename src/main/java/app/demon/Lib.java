package app.demon;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Small shared objects used all over the app. */
final class Lib {
    /** Two-thread background pool. */
    static final ExecutorService BG = Executors.newFixedThreadPool(2);
    /** Posts UI work from a background thread. */
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Not instantiable; only the shared pool and handler live here.
     */
    private Lib() { }
}
