package com.huawei.hms.opendevice;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.api.opendevice.OdidResult;

/**
 * Stand-in for Huawei's open-device client (not served by any registry here).
 */
public interface OpenDeviceClient {
    Task<OdidResult> getOdid();
}
