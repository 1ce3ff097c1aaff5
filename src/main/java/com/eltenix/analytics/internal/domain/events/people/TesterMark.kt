/*
 * Event recording whether a session is marked as a tester, with a level and session id. It is
 * encoded as one JSON object under the code tstr, and toString gives a multi-line text form.
 */
package com.eltenix.analytics.internal.domain.events.people

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONObject

internal const val TESTER_CODE = "tstr"

internal data class TesterMark(
    val sessionId: Long,
    val level: Int,
    val tester: Boolean
) : IEncodable {
    override val code: String = TESTER_CODE
    /**
     * Set once at construction. It sits outside the constructor, so equals, hashCode and copy
     * ignore it, and a copy takes a new time.
     */
    val timestamp = System.currentTimeMillis()

    /**
     * Rebuilt on every read, but the timestamp stays fixed.
     */
    override val json: String
        get() {

            val jsonObject = JSONObject()
            jsonObject.accumulate("code", code)
            jsonObject.accumulate("timestamp", timestamp)
            jsonObject.accumulate("sessionId", sessionId)
            jsonObject.accumulate("level", level)
            jsonObject.accumulate("tester", tester)
            return jsonObject.toString()
        }

    override fun toString(): String {
        return StringBuffer()
            .append("\n\t code: $code\n")
            .append("\t timestamp: $timestamp\n")
            .append("\t sessionId: $sessionId\n")
            .append("\t level: $level\n")
            .append("\t tester: $tester\n")
            .toString()
    }
}
