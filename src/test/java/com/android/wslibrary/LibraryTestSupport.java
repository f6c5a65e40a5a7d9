package com.android.wslibrary;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * Starts the library as the app does, and waits for answers that reach the main thread.
 */
public final class LibraryTestSupport {

    public static void initLibrary() {
        Mellevo.init(RuntimeEnvironment.getApplication(), "21");
        Mellevo.getInstance().loadServerUrls(null);
    }

    /** Runs the main looper until the condition holds or ten seconds pass. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
