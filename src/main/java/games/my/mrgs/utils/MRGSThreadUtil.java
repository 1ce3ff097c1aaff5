/*
 * Static helpers that move work between threads. They post runnables to the Android main looper,
 * hand runnables to a shared background pool and log its load, and sleep without a checked
 * exception.
 */
package games.my.mrgs.utils;

import android.os.Handler;
import android.os.Looper;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.utils.ThreadUtils;

import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

public abstract class MRGSThreadUtil {

    public static void invokeInUiThread(Runnable runnable) {
        // Always queues the runnable, even on the main thread, so it runs after the current
        // message finishes.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void runOnUiThread(Runnable runnable) {
        ThreadUtils.runOnUiThread(runnable);
    }

    public static void invokeInBackground(Runnable runnable) {
        ThreadPoolExecutor pool = ThreadUtils.Exposed.EXECUTOR;
        pool.execute(runnable);
        // The counts are read after execute, so they are a snapshot that may already include this
        // task.
        MRGSLog.d(String.format(Locale.ENGLISH, "[ThreadPool] Current size: %d. Active threads count: %d", pool.getPoolSize(), pool.getActiveCount()));
    }

    public static void sleepSilently(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            MRGSLog.error("[ThreadPool]  sleep exception", e);
        }
    }

    public static boolean isMainThread() {
        return ThreadUtils.isMainThread();
    }
}
