package games.my.mrgs;

/**
 * Records a thread's uncaught exception in the SDK log (and so in its log files) before the
 * thread's previous handler runs; only while crash reports are enabled.
 */
public final class MRGSCrashReports {

    private MRGSCrashReports() {
    }

    public static void subscribe(Thread thread) {
        // Checked once, at subscribe time; enabling crash reports later does not hook threads that
        // were already passed here.
        if (!MRGService.getInstance().isCrashReportEnabled()) {
            return;
        }
        // Taken before replacing it, so the crash still reaches the earlier handler. Subscribing
        // the same thread twice logs twice.
        final Thread.UncaughtExceptionHandler previous = thread.getUncaughtExceptionHandler();
        thread.setUncaughtExceptionHandler((t, e) -> {
            MRGSLog.error("MRGSCrashReports: uncaught exception in thread " + t.getName(), e);
            if (previous != null) {
                previous.uncaughtException(t, e);
            }
        });
    }
}
