/*
 * Obtains the Google Play services app set ID as a per-process singleton IdClient, turning the
 * asynchronous Task API into a blocking call. isAvailable caches whether the AppSet class is
 * present and whether Play services reports SUCCESS. On its first successful call, getInfo uses
 * fetchAppSetIdBlocking. That method hands the Task to a TaskRunner on a private single-thread
 * executor and waits up to 15 seconds for it. The ID goes into a GoogleInfo whose
 * limit-ad-tracking flag is always false. getId and hasId only read that cached info.
 */
package games.my.mrgs.internal.identifier.vendor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.identifier.IdClient;
import lombok.SneakyThrows;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public final class GoogleVendorIdClient implements IdClient {

    private static volatile IdClient instance = null;
    /**
     * One worker thread per client, and each fetch's polling runner runs on it. A runner still
     * polling after a timed-out fetch delays any later fetch queued behind it.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private volatile Info info = null;
    /**
     * Null means not yet checked. The first result, true or false, is kept and returned from then
     * on.
     */
    private volatile Boolean isAvailable = null;

    GoogleVendorIdClient() {
    }

    @NonNull
    public static IdClient getClient() {
        if (instance == null) {
            synchronized (GoogleVendorIdClient.class) {
                if (instance == null) {
                    instance = new GoogleVendorIdClient();
                }
            }
        }
        return instance;
    }

    @Override
    public boolean isAvailable(@NonNull Context context) {
        if (isAvailable == null) {
            synchronized (GoogleVendorIdClient.this) {
                if (isAvailable == null) {
                    boolean available = false;
                    try {
                        // Any Throwable during the check, such as a missing dependency class, is
                        // logged and treated as unavailable.
                        available = MRGSReflection.isClassExists("com.google.android.gms.appset.AppSet");
                        available = available && GoogleApiAvailability
                                .getInstance()
                                .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
                    } catch (Throwable e) {
                        MRGSLog.warning("ASID is not available, cause: " + e);
                        available = false;
                    }
                    isAvailable = available;
                }
            }
        }
        return isAvailable;
    }

    @Nullable
    @Override
    public String getId() {
        return info != null ? info.getId() : null;
    }

    @Override
    public boolean hasId() {
        return info != null && info.getId() != null;
    }

    @Nullable
    @Override
    public Info getInfo(@NonNull Context context) {
        MRGSLog.function();
        // If the fetch throws, info stays null and a later call retries. A stored result is never
        // replaced, even when its ID is null.
        if (info == null) {
            synchronized (GoogleVendorIdClient.this) {
                if (info == null) {
                    // Blocks the caller for up to 15 seconds while holding this client's monitor.
                    // Concurrent getInfo calls and a first isAvailable call wait on the same
                    // monitor.
                    String id = fetchAppSetIdBlocking(context);
                    info = new GoogleInfo(id);
                }
            }
        }
        return info;
    }

    @SneakyThrows
    @Nullable
    String fetchAppSetIdBlocking(@NonNull Context context) {
        final Task<AppSetIdInfo> task = AppSet.getClient(context).getAppSetIdInfo();

        FutureTask<AppSetIdInfo> futureTask = new FutureTask<>(new TaskRunner(task));
        executorService.submit(futureTask);

        // A timeout raises TimeoutException, and a task failure arrives wrapped in
        // ExecutionException. Both are rethrown undeclared via @SneakyThrows. The timed get does
        // not cancel the future, so the runner keeps polling on the executor.
        final AppSetIdInfo info = futureTask.get(15, TimeUnit.SECONDS);
        return info.getId();
    }

    private static final class GoogleInfo implements Info {

        @Nullable
        private final String vendorId;
        private final boolean isLimitAdTrackingEnabled;

        private GoogleInfo(@Nullable String vendorId) {
            // Fixed at false, since the app set result is not read for any limit-ad-tracking
            // setting.
            this.isLimitAdTrackingEnabled = false;
            this.vendorId = vendorId;
        }

        @Nullable
        @Override
        public String getId() {
            return vendorId;
        }

        @NonNull
        @Override
        public String toString() {
            return "GoogleVendor.Info{" +
                    "vendorId='" + vendorId + '\'' +
                    ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled +
                    '}';
        }

        @Override
        public boolean isLimitAdTrackingEnabled() {
            return isLimitAdTrackingEnabled;
        }
    }

    // Polls the task until it completes, then yields its result or failure.
    private static class TaskRunner implements Callable<AppSetIdInfo> {

        final Task<AppSetIdInfo> task;

        private TaskRunner(Task<AppSetIdInfo> task) {
            this.task = task;
        }

        @Override
        public AppSetIdInfo call() throws Exception {
            // Checks every 500 ms, so a task that finishes at 1.2 s is noticed at the 1.5 s check.
            // Within the 15 s wait that comes to about 30 checks.
            while (!task.isComplete()) {
                Thread.sleep(500);
            }
            if (task.isSuccessful()) {
                return task.getResult();
            } else {
                // An unsuccessful task with no exception, such as a canceled one, becomes an
                // IllegalStateException so the failure still reaches the waiting caller.
                Exception exception = task.getException();
                if (exception != null) {
                    throw exception;
                } else {
                    throw new IllegalStateException();
                }
            }
        }
    }
}
