/*
 * Estimates the current server time as the device's uptime in seconds plus a stored offset, so the
 * result keeps advancing even if the wall clock is changed. setServerTime derives the offset from
 * a server timestamp. The first offset set while none is held in memory is also saved to shared
 * preferences together with the device boot time. getServerTime lazily reloads that saved offset,
 * accepting it only if the boot time still matches, and returns 0 while no offset is known.
 */
package games.my.mrgs.internal;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.SystemClock;

import games.my.mrgs.MRGSLog;

import java.util.Date;

public final class ServerTimeManager extends ContextWrapper {

    private static final String PREFS_NAME = "mrgs_server_time_delta";
    private static final String PREF_BOOT_TIME = "boot";
    private static final String PREF_REALTIME_DELTA = "realtime";
    private static final String PREF_WALL_CLOCK_DELTA = "wall";
    /**
     * Created once from the application context; the context arguments of later getInstance calls
     * are ignored.
     */
    private static ServerTimeManager INSTANCE;

    /**
     * Seconds to add to elapsedRealtime, taken in seconds, to get server unix time; NaN means
     * unknown. It is volatile so the unlocked read in getCachedDelta sees a value written under
     * the lock.
     */
    private volatile double serverTimeDelta = Double.NaN;
    /**
     * Offset against the wall clock instead of uptime, kept in memory and in preferences.
     */
    private volatile double backupDelta = Double.NaN;

    private ServerTimeManager(Context context) {
        super(context);
    }

    public synchronized static ServerTimeManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new ServerTimeManager(context.getApplicationContext());
        }
        return INSTANCE;
    }

    public long getServerTime() {
        final long value;

        double delta = getCachedDelta();
        if (Double.isNaN(delta)) {
            // 0 signals that no server time is known yet.
            value = 0L;
        } else {
            value = computeTime(delta);
        }

        return value;
    }

    private double getCachedDelta() {
        double delta = serverTimeDelta;
        // Double-checked so concurrent callers load preferences once; if nothing valid is stored,
        // the result stays NaN and the next call tries again.
        if (Double.isNaN(delta)) {
            synchronized (this) {
                delta = serverTimeDelta;
                if (Double.isNaN(delta)) {
                    delta = loadCachedDeltas();
                    serverTimeDelta = delta;
                }
            }
        }
        return delta;
    }

    private static long computeTime(double delta) {
        return (long) (SystemClock.elapsedRealtime() / 1000D + delta);
    }

    public synchronized void setServerTime(final long unixtime) {
        // Example: unixtime 1000000 at elapsedRealtime 50000 ms gives 999950; at 110000 ms,
        // getServerTime returns 110 + 999950 = 1000060.
        final double newDelta = unixtime - SystemClock.elapsedRealtime() / 1000D;
        final double newBackupDelta = unixtime - System.currentTimeMillis() / 1000D;
        final double delta = serverTimeDelta;
        final boolean isFirst = Double.isNaN(delta);
        // Reads the field directly, so a delta that is still only on disk counts as first. A new
        // reading within one second of the held offset is ignored, so jitter of up to a second
        // does not change the value.
        if (!isFirst && Math.abs(delta - newDelta) <= 1.0) {
            return;
        }
        serverTimeDelta = newDelta;
        backupDelta = newBackupDelta;

        // Only the first offset is persisted; later corrections stay in memory.
        if (isFirst) {
            final long roundedDelta = (long) newDelta;
            MRGSLog.d("Saving server time delta: " + roundedDelta);
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit()
                    .putLong(PREF_BOOT_TIME, getCurrentBootTime())
                    .putLong(PREF_REALTIME_DELTA, roundedDelta)
                    .putLong(PREF_WALL_CLOCK_DELTA, (long) newBackupDelta)
                    .apply();
        }
    }

    private double loadCachedDeltas() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs.contains(PREF_BOOT_TIME)) {
            backupDelta = prefs.getLong(PREF_WALL_CLOCK_DELTA, 0L);
            final long savedBootTime = prefs.getLong(PREF_BOOT_TIME, 0L);
            final long delta = prefs.getLong(PREF_REALTIME_DELTA, 0L);

            // the cached delta is only valid while the device has not rebooted
            final long bootTime = getCurrentBootTime();
            // Boot time is wall clock minus uptime, so it shifts slightly between readings. A
            // difference under 5 seconds counts as the same boot; otherwise uptime has restarted
            // and the saved offset no longer fits.
            if (Math.abs(savedBootTime - bootTime) < 5L) {
                MRGSLog.d("Cached time delta: " + delta + ". Now is " + new Date(computeTime(delta) * 1000L));
                return (double) delta;
            }
        }

        return Double.NaN;
    }

    private long getCurrentBootTime() {
        return (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000L;
    }

}
