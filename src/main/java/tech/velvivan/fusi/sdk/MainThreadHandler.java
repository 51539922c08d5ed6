package tech.velvivan.fusi.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands work from the library's threads to the main thread.
 */
public class MainThreadHandler {
    public static final Handler handler = new Handler(Looper.getMainLooper());

    public static void run(Runnable runnable) {
        // post returns at once; the runnables run later on the main thread, in posting order.
        handler.post(runnable);
    }
}
