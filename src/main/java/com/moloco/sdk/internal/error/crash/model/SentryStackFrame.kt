package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sentry Stack Frame
 */
@Serializable
internal class SentryStackFrame(
    /**
     * The name of the function being called
     */
    @SerialName("function")
    val function: String,
    /**
     * The name of the module the frame is contained in.
     */
    @SerialName("module")
    val module: String? = null,
    /**
     * The relative file path to the call.
     */
    @SerialName("filename")
    val filename: String? = null,
    /**
     * The line number of code within the file
     */
    @SerialName("lineno")
    val lineno: Int? = null,
    /**
     * Denotes whether the stack frame is native
     */
    @SerialName("native")
    val isNative: Boolean? = null,
    /**
     * Whether the stack frame is part of the app or a 3rd party
     */
    @SerialName("in_app")
    val inApp: Boolean,
)
