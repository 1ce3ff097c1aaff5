package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.Serializable

/**
 * The contexts of a Sentry event, each under its Sentry key; a null context is left out.
 */
@Serializable
internal class ContextsInfo(
    val os: OsContext = OsContext(),
    val runtime: RuntimeContext = RuntimeContext(),
    val device: DeviceContext? = null,
    val trace: TraceContext? = null,
)
