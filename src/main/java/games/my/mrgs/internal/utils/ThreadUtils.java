/*
 * Supplies the SDK's thread targets: one serial executor, an internal thread pool, an app-facing
 * thread pool and a main-thread handler for UI work. The executors and the handler sit in nested
 * holder classes, so each is created on first use of its holder rather than when ThreadUtils
 * loads.
 */
package games.my.mrgs.internal.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ThreadUtils {

    private static final int CORE_COUNT = Runtime.getRuntime().availableProcessors();

    public static Executor getSerialExecutor() {
        return Internal.SINGLE_THREAD_EXECUTOR;
    }

    /**
     * Runs the runnable inline when already on the main thread, so it has finished when this
     * method returns. From any other thread it is posted and runs later.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            Internal.uiHandler.post(runnable);
        }
    }

    public static void invokeInBackground(Runnable runnable) {
        Internal.EXECUTOR.execute(runnable);
    }

    public static boolean isMainThread() {
        return UtilHolder.MAIN_THREAD == Thread.currentThread();
    }

    /**
     * An interrupt ends the sleep early, and the exception is not passed on to the caller.
     */
    public static void sleepSafe(long timeout) {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException ignored) {

        }
    }

    private static final class MRGSThreadFactory implements ThreadFactory {

        private final String name;

        private MRGSThreadFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, name);
        }
    }

    abstract static class Internal {
        static final Executor SINGLE_THREAD_EXECUTOR = Executors.newSingleThreadExecutor();
        /**
         * With an unbounded queue, the pool never grows past CORE_COUNT threads: extra tasks wait
         * in the queue, and the 5 s keep-alive does not remove core threads.
         */
        static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(CORE_COUNT, Integer.MAX_VALUE, 5L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), new MRGSThreadFactory("MRGS internal thread"));

        static final Handler uiHandler = new Handler(Looper.getMainLooper());
    }

    abstract static class UtilHolder {
        static final Thread MAIN_THREAD = Looper.getMainLooper().getThread();
    }

    public abstract static class Exposed {
        public static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(CORE_COUNT, Integer.MAX_VALUE, 5L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), new MRGSThreadFactory("MRGS app thread"));
    }
}
