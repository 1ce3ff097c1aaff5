/*
 * Models a user-engagement analytics event with a session id, level, length and an optional
 * in-progress list, and renders it as JSON via the json getter, tagged with USER_ENGAGEMENT_CODE.
 * The timestamp is read from the clock when the object is built and is not a constructor
 * parameter. So it appears in json and toString but is left out of equals and hashCode.
 */
package com.eltenix.analytics.internal.domain.events.session

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONArray
import org.json.JSONObject

internal data class UserEngagement(
    val sessionId: Long,
    val level: Int,
    val length: Long,
    val inProgress: List<String>?
) : IEncodable {
    override val code: String = USER_ENGAGEMENT_CODE
    /**
     * Because this sits in the class body, copy() builds a new instance with a fresh time rather
     * than keeping the original one.
     */
    val timestamp: Long = System.currentTimeMillis()

    override val json: String
        get() {
            val root = JSONObject()
            root.accumulate("code", code)
            root.accumulate("timestamp", timestamp)
            root.accumulate("sessionId", sessionId)
            root.accumulate("level", level)
            root.accumulate("length", length)
            if (!inProgress.isNullOrEmpty()) {
                val progressArray = JSONArray()
                inProgress.forEach { value ->
                    progressArray.put(value)
                }
                root.accumulate("inProgress", progressArray)
            }
            return root.toString()
        }

    override fun hashCode(): Int {
        var result = sessionId.hashCode()
        result = 31 * result + level.hashCode()
        result = 31 * result + length.hashCode()
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String = buildString {
        appendLine()
        appendLine("\t code: $code")
        appendLine("\t timestamp: $timestamp")
        appendLine("\t sessionId: $sessionId")
        appendLine("\t level: $level")
        appendLine("\t length: $length")
        if (!inProgress.isNullOrEmpty()) {
            appendLine("\t inProgress: $inProgress")
        }
    }

    /**
     * Two events built at different moments with the same fields compare equal, since timestamp is
     * not checked.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UserEngagement) return false
        if (sessionId != other.sessionId) return false
        if (level != other.level) return false
        if (length != other.length) return false
        if (inProgress != other.inProgress) return false
        return true
    }
}
