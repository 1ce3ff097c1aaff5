/*
 * Writes every SDK message to android.util.Log under one tag, with one method per level. Only
 * error and debug attach a throwable.
 */
package com.eltenix.analytics.internal.logger

import android.util.Log

/**
 * The SDK's log, written to the Android log.
 */
internal object Logger {
    private const val TAG = "|ElteNix|"

    fun error(msg: String, e: Throwable? = null) {
        Log.e(TAG, msg, e)
    }

    fun warning(msg: String) {
        Log.w(TAG, msg)
    }

    fun info(msg: String) {
        Log.i(TAG, msg)
    }

    fun debug(msg: String, e: Throwable? = null) {
        Log.d(TAG, msg, e)
    }
}
