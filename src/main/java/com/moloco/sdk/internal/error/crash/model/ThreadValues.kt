package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.Serializable

// object in thread object in payload as per sentry
@Serializable
internal class ThreadValues(
    val values: List<SentryThread>
)
