/*
 * Records whether tracking is allowed as an event with a code and a construction-time timestamp,
 * rendered through json or toString.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONObject

data class TrackingStatus(val trackingAllowed: Boolean) : IEncodable {
    override val code = TRACKING_CODE
    val timestamp = System.currentTimeMillis()

    override fun toString(): String {
        val sb = StringBuffer()
        sb.append("\n\t code: $code\n")
        sb.append("\t timestamp: $timestamp\n")
        sb.append("\t trackingAllowed: $trackingAllowed\n")

        return sb.toString()
    }

    override val json: String
        get() {
            return JSONObject().apply {
                accumulate("code", code)
                accumulate("timestamp", timestamp)
                accumulate("trackingAllowed", trackingAllowed)
            }.toString()
        }

    /**
     * Only trackingAllowed is compared, so timestamps are ignored; hashCode maps true to 1 and
     * false to 0, so equal objects always share a hash.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TrackingStatus) return false

        return trackingAllowed == other.trackingAllowed
    }

    override fun hashCode(): Int {
        return if (trackingAllowed) 1 else 0
    }
}
