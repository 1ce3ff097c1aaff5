package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.Serializable

/**
 * Describes how a crash was captured. [UNCAUGHT_HANDLER_TYPE] marks a crash
 * caught by the uncaught-exception handler. [APP_EXIT_TYPE] marks a
 * crash taken from an app exit info record.
 */
@Serializable
internal class SentryMechanism(
    val type: String,
    val handled: Boolean,
) {
    /**
     * The type names the capture path, either the uncaught-exception handler or an app exit info
     * record, and the shown code sets handled separately from it.
     */
    companion object {
        const val UNCAUGHT_HANDLER_TYPE: String = "UncaughtExceptionHandler"
        const val APP_EXIT_TYPE: String = "AppExitInfo"
    }
}
