/*
 * Defines the crash report record that is serialized to and from JSON. The event ID, timestamp,
 * release, SDK info, exception and contexts must be supplied. Platform, level, environment, user,
 * tags and extras fall back to defaults. Threads and debug meta default to null, so a report can
 * leave them out.
 */
package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON keys follow the property names, except eventId and debugMeta, which SerialName writes as
 * event_id and debug_meta.
 */
@Serializable
internal data class CrashReport(
    @SerialName("event_id")
    val eventId: String,
    val timestamp: Long,
    val platform: String = JAVA_PLATFORM,
    val level: String = FATAL_LEVEL,
    val environment: String = PRODUCTION_ENVIRONMENT,
    val release: String,
    val sdk: SdkVersionInfo,
    val user: SentryUser = SentryUser(),
    val exception: ExceptionValues,
    val threads: ThreadValues? = null,
    @SerialName("debug_meta")
    val debugMeta: DebugMeta? = null,
    val contexts: ContextsInfo,
    val tags: Map<String, String> = emptyMap(),
    val extra: Map<String, String> = emptyMap(),
) {
    /**
     * The first three constants are the defaults for platform, level and environment; the others
     * are plain string keys kept alongside them.
     */
    companion object {
        const val JAVA_PLATFORM = "java"
        const val FATAL_LEVEL = "fatal"
        const val PRODUCTION_ENVIRONMENT = "production"
        const val PLATFORM_KEY = "platform"
        const val ANDROID_PLATFORM = "android"
        const val OS_KEY = "OS"
        const val APP_KEY = "App"
        const val APP_VERSION_KEY = "AppVersion"
        const val BUNDLE_ID_KEY = "BundleID"
        const val APP_VERSION_MISMATCH_KEY = "appVersionMismatch"
        const val IDFA_KEY = "idfa"
        const val IDFV_KEY = "idfv"
        const val REGION_FORMAT_KEY = "regionFormat"
        const val LOW_POWER_MODE_KEY = "lowPowerModeEnabled"
        const val PID_KEY = "pid"
        const val PROCESSING_TIME_KEY = "processingTime"
        const val CRASH_FROM_OLDER_APP_VERSION_KEY = "crashFromOlderAppVersion"
    }
}
