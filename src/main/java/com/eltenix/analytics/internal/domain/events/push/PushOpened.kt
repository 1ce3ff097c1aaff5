/*
 * Models a push-opened analytics event and renders it as a JSON string and as a readable
 * multi-line dump. The json getter builds a fresh JSONObject on every read, so each key is set
 * once and accumulate acts as a plain put. A null sessionId or button is left out of both the JSON
 * and toString.
 */
package com.eltenix.analytics.internal.domain.events.push

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONObject

/**
 * Default for code; json and toString print whatever code holds, so a caller passing another value
 * changes the emitted code.
 */
internal const val PUSH_OPENED_CODE = "po"

internal data class PushOpened(
    override val code: String = PUSH_OPENED_CODE,
    val timestamp: Long = System.currentTimeMillis(),
    val sessionId: Long?,
    val pushId: Int,
    val button: String? = null
) : IEncodable {

    override val json: String get() {
        val obj = JSONObject()
        obj.accumulate("code", code)
        obj.accumulate("timestamp", timestamp)
        sessionId?.let {
            obj.accumulate("sessionId", it)
        }
        obj.accumulate("pushId", pushId)
        button?.let {
            obj.accumulate("button", it)
        }

        return obj.toString()
    }


    /**
     * Folds the fields in declaration order with multiplier 31, counting nulls as 0, over the same
     * five fields that equals compares. Because timestamp defaults to creation time, two otherwise
     * identical events built a millisecond apart are unequal.
     */
    override fun hashCode(): Int {
        var result = code.hashCode()

        result = 31 * result + timestamp.hashCode()
        result = 31 * result + (sessionId?.hashCode() ?: 0)
        result = 31 * result + pushId.hashCode()
        result = 31 * result + (button?.hashCode() ?: 0)

        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PushOpened) return false

        if (code != other.code) return false
        if (timestamp != other.timestamp) return false
        if (sessionId != other.sessionId) return false
        if (pushId != other.pushId) return false
        if (button != other.button) return false

        return true
    }

    /**
     * Each field goes on its own tab-indented line, and the output starts with a newline.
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
        button?.let {
            buffer.append("\t button: $it").append("\n")
        }

        return buffer.toString()
    }
}
