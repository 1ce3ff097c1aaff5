/*
 * Models a push-received analytics event, the same as the opened event but with no button. It
 * renders as a JSON string and as a tab-indented dump. A null sessionId is skipped in both
 * outputs.
 */
package com.eltenix.analytics.internal.domain.events.push

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONObject

internal const val PUSH_RECEIVED_CODE = "pr"


internal data class PushReceived(
    override val code: String = PUSH_RECEIVED_CODE,
    val timestamp: Long = System.currentTimeMillis(),
    val sessionId: Long?,
    val pushId: Int
) : IEncodable {

    /**
     * A new JSONObject is built on each read, so repeated reads never pile values into arrays
     * under one key.
     */
    override val json: String get() {
        val obj = JSONObject()
        obj.accumulate("code", code)
        obj.accumulate("timestamp", timestamp)
        sessionId?.let {
            obj.accumulate("sessionId", sessionId)
        }
        obj.accumulate("pushId", pushId)

        return obj.toString()
    }


    /**
     * Multiplier 31 over code, timestamp, sessionId (0 when null) and pushId. These are the same
     * four fields equals checks, so equal events hash alike.
     */
    override fun hashCode(): Int {
        var result = code.hashCode()

        result = 31 * result + timestamp.hashCode()
        result = 31 * result + (sessionId?.hashCode() ?: 0)
        result = 31 * result + pushId.hashCode()

        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PushReceived) return false

        if (code != other.code) return false
        if (timestamp != other.timestamp) return false
        if (sessionId != other.sessionId) return false
        if (pushId != other.pushId) return false

        return true
    }

    /**
     * The output begins with a newline, and a missing sessionId removes its line instead of
     * printing null.
     */
    override fun toString(): String {
        val buffer = StringBuffer()
        buffer.append("\n")
            .append("\t code: $code").append("\n")
            .append("\t timestamp: $timestamp").append("\n")
        sessionId?.let {
            buffer.append("\t sessionId: $it").append("\n")
        }
        buffer.append("\t pushId: $pushId").append("\n")

        return buffer.toString()
    }
}
