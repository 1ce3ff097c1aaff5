package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sentry Stacktrace Information
 */
@Serializable
internal class SentryStacktrace(
    @SerialName("frames")
    val frames: List<SentryStackFrame>,
)
