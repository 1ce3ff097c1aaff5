package com.huawei.hms.support.api.opendevice;

/**
 * Stand-in for Huawei's ODID result (not served by any registry here).
 */
public class OdidResult {
    private final String id;

    public OdidResult(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
