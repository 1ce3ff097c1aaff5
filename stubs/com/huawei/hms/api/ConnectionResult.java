package com.huawei.hms.api;

/**
 * Stand-in for Huawei Mobile Services (not served by any registry here): the two results the
 * project compares against.
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private ConnectionResult() {
    }
}
