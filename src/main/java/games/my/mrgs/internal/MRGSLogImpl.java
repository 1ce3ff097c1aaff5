/*
 * A process-wide logger that writes to the Android log under the MRGService tag and forwards
 * messages to an optional MRGSLogger set through setLogger. Verbose and debug output reaches
 * logcat only when the service is debuggable or that log level is enabled for the tag on the
 * device. Errors and warnings always reach logcat. The attached logger gets the messages from v,
 * d, error and warning, except verbose messages marked secret.
 */
package games.my.mrgs.internal;

import android.util.Log;

import games.my.mrgs.MRGService;
import games.my.mrgs.internal.logger.MRGSLogger;

public final class MRGSLogImpl {

    /**
     * Read once when the instance is built; a failure inside Log.isLoggable counts as disabled.
     */
    private final boolean extVerbose = isLoggable("MRGService", Log.VERBOSE);
    private final boolean extDebug = isLoggable("MRGService", Log.DEBUG);
    private final boolean extDebugFunction = isLoggable("MRGService.function", Log.VERBOSE);

    private static MRGSLogImpl instance;
    private MRGSLogger logger;

    MRGSLogImpl() {
        // singleton
    }

    /**
     * Double-checked creation: the unsynchronized read serves later calls, and the second read
     * inside the lock stops two threads from each building an instance.
     */
    public static MRGSLogImpl getInstance() {
        MRGSLogImpl local = instance;
        if (local == null) {
            synchronized (MRGSLogImpl.class) {
                local = instance;
                if (local == null) {
                    local = instance = new MRGSLogImpl();
                }
            }
        } else {
            return local;
        }
        return local;
    }

    void setLogger(MRGSLogger logger) {
        this.logger = logger;
    }

    private boolean isLoggable(String tag, int level) {
        try {
            return android.util.Log.isLoggable(tag, level);
        } catch (Throwable t) {
            return false;
        }
    }

    public void vp(String message) {
        v(message);
    }

    public void v(String message) {
        v(message, false);
    }

    /**
     * Both public entry points pass false, so the attached logger receives every verbose message.
     */
    private void v(String message, boolean secret) {
        if (MRGService.getInstance().isDebuggable() || extVerbose) {
            android.util.Log.v("MRGService", message);
        }
        if (logger != null && !secret) {
            logger.log(message);
        }
    }

    public void d(String message) {
        if (MRGService.getInstance().isDebuggable() || extDebug) {
            android.util.Log.d("MRGService", message);
        }
        if (logger != null) {
            logger.log(message);
        }
    }

    public void error(String message) {
        android.util.Log.e("MRGService", message);
        if (logger != null) {
            logger.log(message);
        }
    }

    public void error(Throwable t) {
        android.util.Log.e("MRGService", t.getMessage(), t);
        if (logger != null) {
            logger.log(t.toString());
        }
    }

    public void error(String prefix, Throwable t) {
        final String message = prefix + " " + t.getMessage();
        android.util.Log.e("MRGService", message, t);
        if (logger != null) {
            logger.log(message);
        }
    }

    public void warning(String message) {
        android.util.Log.w("MRGService", message);
        if (logger != null) {
            logger.log(message);
        }
    }

    public void function() {
        logFunction(false);
    }

    public void function(boolean force) {
        logFunction(force);
    }

    /**
     * Index 0 of the trace is this method and index 1 is the public function overload, so index 3
     * names the caller of whatever called function(), together with its line number.
     */
    private void logFunction(boolean force) {
        if (!MRGService.getInstance().isDebuggable() && !force && !extDebugFunction) {
            return;
        }
        StackTraceElement[] tls = new Throwable().fillInStackTrace().getStackTrace();
        android.util.Log.d("MRGService.function", tls[3].getClassName() + "." + tls[3].getMethodName() + ":" + tls[3].getLineNumber());
    }

    /**
     * Each frame goes out through d, so it follows the same debug gating and also reaches the
     * attached logger.
     */
    public void printStackTrace(String comment) {
        d("printStackTrace for function call: " + comment);
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        if (stack != null && stack.length > 3) {
            for (int i = 3; i < stack.length; i++) {
                d(stack[i].toString());
            }
        }
    }
}
