/*
 * Models a device description event and renders it both as JSON and as indented text, listing the
 * same fields in the same order. A null androidId, advertisingId or instanceId is left out of
 * both. An advertisingId is also left out when isInvalidAdvertisingId reports it invalid. The
 * timestamp is fixed at construction.
 */
package com.eltenix.analytics.internal.domain.events

import com.eltenix.analytics.internal.utils.isInvalidAdvertisingId
import org.json.JSONObject

const val DEVICE_INFO_CODE = "di"

data class DeviceInfo(
        val osVersion: String,
        val os: String,
        val displayPpi: Int,
        val displayResolution: String,
        val displayDiagonal: Double,
        val manufacturer: String,
        val model: String,
        val timeZoneOffset: Int,
        val rooted: Int,
        val isLimitAdTrackingEnabled: Boolean,
        val userAgent: String,
        var androidId: String? = null,
        val advertisingId: String?,
        val uuid: String,
        var instanceId: String? = null,
        var deviceType: Int) : IEncodable {

    override val code: String = DEVICE_INFO_CODE
    /**
     * Declared outside the constructor, so data-class equals, hashCode and copy ignore it.
     */
    val timestamp = System.currentTimeMillis()

    override val json: String
        get() = JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("osVersion", osVersion)
            accumulate("os", os)
            accumulate("displayPpi", displayPpi)
            accumulate("displayResolution", displayResolution)
            accumulate("displayDiagonal", displayDiagonal)
            accumulate("manufacturer", manufacturer)
            accumulate("model", model)
            accumulate("timeZoneOffset", timeZoneOffset)
            accumulate("isLimitAdTrackingEnabled", isLimitAdTrackingEnabled)
            accumulate("userAgent", userAgent)
            androidId?.let { accumulate("androidId", it) }
            // The value is written only when it is non-null and isInvalidAdvertisingId returns
            // false.
            advertisingId?.let { if (!it.isInvalidAdvertisingId()) accumulate("advertisingId", advertisingId) }
            accumulate("uuid", uuid)
            instanceId?.let { accumulate("instanceId", it) }
            accumulate("deviceType", deviceType)
        }.toString()

    override fun toString(): String {
        return StringBuffer("").apply {
            append("\n\t code: $code\n")
            append("\t timestamp: $timestamp\n")
            append("\t osVersion: $osVersion\n")
            append("\t os: $os\n")
            append("\t displayPpi: $displayPpi\n")
            append("\t displayResolution: $displayResolution\n")
            append("\t displayDiagonal: $displayDiagonal\n")
            append("\t manufacturer: $manufacturer\n")
            append("\t model: $model\n")
            append("\t timeZoneOffset: $timeZoneOffset\n")
            append("\t isLimitAdTrackingEnabled: $isLimitAdTrackingEnabled\n")
            append("\t userAgent: $userAgent\n")
            androidId?.let { append("\t androidId: $it\n") }
            // Uses the same filter as the JSON so the text dump matches it.
            advertisingId?.let { if (!it.isInvalidAdvertisingId()) append("\t advertisingId: ${advertisingId}\n") }
            append("\t uuid: $uuid\n")
            instanceId?.let { append("\t instanceId: $it\n") }
            append("\t deviceType: $deviceType\n")
        }.toString()
    }
}
