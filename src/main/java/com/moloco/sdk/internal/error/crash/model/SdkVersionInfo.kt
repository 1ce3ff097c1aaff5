package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.Serializable

/**
 * SDK name and version of a Sentry event.
 * [name] defaults to [DEFAULT_SDK_NAME] and is left out of the output while it keeps that default.
 */
@Serializable
internal class SdkVersionInfo(
    val name: String = DEFAULT_SDK_NAME,
    val version: String,
) {
    companion object {
        /**
         * Matches the default of name, so an instance built without a name is serialized without
         * it.
         */
        const val DEFAULT_SDK_NAME: String = "moloco.sentry.android"
    }
}
