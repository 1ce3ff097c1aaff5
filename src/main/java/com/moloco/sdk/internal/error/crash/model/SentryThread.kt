package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A thread to be displayed in the issues stream.
 */
@Serializable
internal class SentryThread(
    /**
     * The unique id of the thread
     */
    @SerialName("id")
    val id: Long,
    /**
     * Indicates that the thread has crashed
     */
    @SerialName("crashed")
    val crashed: Boolean,
    /**
     * The displayed name of the thread
     */
    @SerialName("name")
    val name: String? = null,
    /**
     * The stacktrace of the thread
     */
    @SerialName("stacktrace")
    val stacktrace: SentryStacktrace? = null,
)
