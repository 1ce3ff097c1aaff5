package com.safedk.android.utils;

import android.util.Log;

/**
 * Stand-in for SafeDK's build-time logger, which no registry serves: only the call the project
 * makes, writing to logcat.
 */
public final class Logger {
    private Logger() {
    }

    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
