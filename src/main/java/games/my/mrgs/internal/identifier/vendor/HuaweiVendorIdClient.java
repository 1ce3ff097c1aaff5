/*
 * Reads the Huawei open device ID (ODID) as a per-process singleton IdClient, blocking on the HMS
 * asynchronous Task until it completes. isAvailable caches whether the OpenDevice class exists and
 * whether HMS reports SUCCESS. On first success, getInfo uses fetchOdidBlocking. That method runs
 * a polling TaskRunner on a private single-thread executor and waits at most 15 seconds for its
 * result. The ID is stored in a HuaweiInfo with the limit-ad-tracking flag fixed at false. getId
 * and hasId read only that stored value.
 */
package games.my.mrgs.internal.identifier.vendor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.opendevice.OpenDevice;
import com.huawei.hms.support.api.opendevice.OdidResult;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.identifier.IdClient;
import lombok.SneakyThrows;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public final class HuaweiVendorIdClient implements IdClient {

    private static volatile IdClient instance = null;
    /**
     * Single worker thread shared by all fetches of this client. A runner left polling after a
     * timed-out wait keeps the thread busy, and the next fetch queues behind it.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private volatile Info info = null;
    /**
     * Null until the first check, after which the stored true or false is returned without
     * rechecking.
     */
    private volatile Boolean isAvailable = null;

    HuaweiVendorIdClient() {
    }

    @NonNull
    public static IdClient getClient() {
        if (instance == null) {
            synchronized (HuaweiVendorIdClient.class) {
                if (instance == null) {
                    instance = new HuaweiVendorIdClient();
                }
            }
        }
        return instance;
    }

    @Override
    public boolean isAvailable(@NonNull Context context) {
        if (isAvailable == null) {
            synchronized (HuaweiVendorIdClient.this) {
                if (isAvailable == null) {
                    boolean available = false;
                    try {
                        // The class lookup comes first, so HMS is queried only when the OpenDevice
                        // library is present. Any Throwable is logged and yields false.
                        available = MRGSReflection.isClassExists("com.huawei.hms.opendevice.OpenDevice");
                        available = available && HuaweiApiAvailability
                                .getInstance()
                                .isHuaweiMobileServicesAvailable(context) == ConnectionResult.SUCCESS;
                    } catch (Throwable e) {
                        MRGSLog.warning("OAID is not available, cause: " + e);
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
        // A fetch that throws leaves info null, so the next call tries again. Once set, info is
        // kept even if its ID is null.
        if (info == null) {
            synchronized (HuaweiVendorIdClient.this) {
                if (info == null) {
                    // Blocks up to 15 seconds while holding this instance's monitor. Other getInfo
                    // calls and a first isAvailable call wait meanwhile.
                    String id = fetchOdidBlocking(context);
                    info = new HuaweiInfo(id);
                }
            }
        }
        return info;
    }

    @SneakyThrows
    @Nullable
    String fetchOdidBlocking(@NonNull Context context) {
        final Task<OdidResult> task = OpenDevice.getOpenDeviceClient(context).getOdid();

        FutureTask<OdidResult> futureTask = new FutureTask<>(new TaskRunner(task));
        executorService.submit(futureTask);

        // Waiting longer than 15 seconds raises TimeoutException, and a failed task surfaces as
        // ExecutionException. @SneakyThrows rethrows both undeclared. The timeout leaves the
        // runner running.
        final OdidResult info = futureTask.get(15, TimeUnit.SECONDS);
        return info.getId();
    }

    private static final class HuaweiInfo implements Info {

        @Nullable
        private final String vendorId;
        private final boolean isLimitAdTrackingEnabled;

        private HuaweiInfo(@Nullable String vendorId) {
            // Always false here; the HMS result is only read for its ID.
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
            return "HuaweiVendor.Info{" +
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
    private static class TaskRunner implements Callable<OdidResult> {

        final Task<OdidResult> task;

        private TaskRunner(Task<OdidResult> task) {
            this.task = task;
        }

        @Override
        public OdidResult call() throws Exception {
            // Polls at 500 ms steps, so a task completing at 2.1 s is seen at the 2.5 s check,
            // about the fifth wake-up.
            while (!task.isComplete()) {
                Thread.sleep(500);
            }
            if (task.isSuccessful()) {
                return task.getResult();
            } else {
                // A failure without an exception, such as a canceled task, is turned into
                // IllegalStateException so the caller still gets an error instead of a null
                // result.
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
