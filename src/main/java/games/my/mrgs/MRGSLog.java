/*
 * Static facade for SDK logging: every method forwards its arguments unchanged to the singleton
 * returned by MRGSLogImpl.getInstance(), so this class keeps no state of its own.
 */
package games.my.mrgs;

import games.my.mrgs.internal.MRGSLogImpl;

/**
 * The MRGService logger.
 *
 * @see MRGSLogImpl
 */
public final class MRGSLog {
	public static final String LOG_TAG = "MRGService";

		public static void vp(String format) {
        MRGSLogImpl.getInstance().vp(format);
    }

    /**
     * Package-private, unlike the other methods, so only classes in games.my.mrgs, such as
     * MRGSMetrics, can log at this level.
     */
    static void v(String format) {
				MRGSLogImpl.getInstance().v(format);
    }

    public static void d(String format) {
				MRGSLogImpl.getInstance().d(format);
    }

    public static void error(String format) {
				MRGSLogImpl.getInstance().error(format);
    }

    public static void error(Throwable t) {
				MRGSLogImpl.getInstance().error(t);
    }

		public static void error(String format, Throwable t) {
        MRGSLogImpl.getInstance().error(format, t);
    }

    public static void warning(String format) {
				MRGSLogImpl.getInstance().warning(format);
    }

    public static void function() {
        MRGSLogImpl.getInstance().function();
    }

    public static void function(boolean begin) {
        MRGSLogImpl.getInstance().function(begin);
    }

		public static void printStackTrace(String format) {
			MRGSLogImpl.getInstance().printStackTrace(format);
    }
}
