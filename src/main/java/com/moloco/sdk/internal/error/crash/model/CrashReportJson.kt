/*
 * Converts crash reports to and from JSON with one shared setup that writes default values, leaves
 * out null fields and skips unknown keys on read.
 */
package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal object CrashReportJson {
    private val JSON = Json {
        encodeDefaults = true
        explicitNulls = false
        ignoreUnknownKeys = true
    }

    fun encodeReport(report: CrashReport): String {
        return JSON.encodeToString(report)
    }

    /**
     * Throws if the text is malformed or lacks a field that has no default.
     */
    fun decodeReport(raw: String): CrashReport {
        return JSON.decodeFromString(raw)
    }
}
