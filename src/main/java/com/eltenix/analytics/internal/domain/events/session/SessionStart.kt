/*
 * Models a session-start analytics event and turns it into a JSON string through the json getter
 * from IEncodable, tagged with SESSION_START_CODE. Unlike UserEngagement, the timestamp is a
 * constructor parameter that defaults to the current time. A caller can therefore supply it, and
 * it takes part in equals and hashCode.
 */
package com.eltenix.analytics.internal.domain.events.session

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONArray
import org.json.JSONObject

data class SessionStart(
    val timestamp: Long = System.currentTimeMillis(),
    val sessionId: Long,
    val level: Int,
    val inProgress: List<String>?
) : IEncodable {
    override val code: String = SESSION_START_CODE

    override val json: String
        get() {
            val root = JSONObject()
            // Each key is added once to a fresh object, so accumulate acts like put here and never
            // builds an array.
            root.accumulate("code", code)
            root.accumulate("timestamp", timestamp)
            root.accumulate("sessionId", sessionId)
            root.accumulate("level", level)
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
        var result = timestamp.hashCode()
        result = 31 * result + sessionId.hashCode()
        result = 31 * result + level.hashCode()
        // A null list adds 0 here while an empty list adds its hash of 1. Both are left out of the
        // JSON and toString, yet they give different hashes and compare unequal.
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String = buildString {
        appendLine()
        appendLine("\t code: $code")
        appendLine("\t timestamp: $timestamp")
        appendLine("\t sessionId: $sessionId")
        appendLine("\t level: $level")
        if (!inProgress.isNullOrEmpty()) {
            appendLine("\t inProgress: $inProgress")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SessionStart) return false
        if (timestamp != other.timestamp) return false
        if (sessionId != other.sessionId) return false
        if (level != other.level) return false
        if (inProgress != other.inProgress) return false
        return true
    }
}
