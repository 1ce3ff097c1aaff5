package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Crash representation inside a Sentry event. Only [type] is required;
 * the other fields are left out of the output while they are null.
 */
@Serializable
internal class SentryException(
    val type: String,
    val module: String? = null,
    val value: String? = null,
    @SerialName("thread_id") val threadId: Long? = null,
    val mechanism: SentryMechanism? = null,
    val stacktrace: SentryStacktrace? = null,
)
