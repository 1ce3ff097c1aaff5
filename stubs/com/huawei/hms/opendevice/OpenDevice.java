package com.huawei.hms.opendevice;

import android.content.Context;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.api.opendevice.OdidResult;

/**
 * Stand-in for Huawei's open-device entry (not served by any registry here). The ODID comes from
 * HMS Core, which does not run here: the task completes with that failure.
 */
public final class OpenDevice {

    private OpenDevice() {
    }

    public static OpenDeviceClient getOpenDeviceClient(Context context) {
        return () -> new Task<OdidResult>() {
            @Override
            public boolean isComplete() {
                return true;
            }

            @Override
            public boolean isSuccessful() {
                return false;
            }

            @Override
            public OdidResult getResult() {
                throw new IllegalStateException("HMS Core is not available");
            }

            @Override
            public Exception getException() {
                return new IllegalStateException("HMS Core is not available");
            }
        };
    }
}
