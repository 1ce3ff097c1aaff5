/*
 * Models a social-network connect analytics event holding level, session id, network name and an
 * optional in-progress list, and serializes it to JSON through the json getter under
 * SOCIAL_CONNECT_CODE. As in UserEngagement, timestamp is read from the clock in the class body.
 * So json and toString write it out, but equals and hashCode ignore it.
 */
package com.eltenix.analytics.internal.domain.events.socialNetwork

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONArray
import org.json.JSONObject

internal data class SocialConnect(
    val level: Int,
    val sessionId: Long,
    val socialNetwork: String,
    val inProgress: List<String>?
) : IEncodable {
    override val code: String = SOCIAL_CONNECT_CODE
    /**
     * Set at construction, so copy() gets a new time, and it is not among the data-class
     * components.
     */
    val timestamp: Long = System.currentTimeMillis()

    override val json: String
        get() {
            val root = JSONObject()
            root.accumulate("code", code)
            root.accumulate("timestamp", timestamp)
            root.accumulate("level", level)
            root.accumulate("sessionId", sessionId)
            root.accumulate("socialNetwork", socialNetwork)
            // The inProgress key is present only when the list has at least one entry. Null and
            // empty look the same in the JSON but differ for equals and hashCode.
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
        var result = level.hashCode()
        result = 31 * result + sessionId.hashCode()
        result = 31 * result + socialNetwork.hashCode()
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String = buildString {
        appendLine()
        appendLine("\t code: $code")
        appendLine("\t timestamp: $timestamp")
        appendLine("\t level: $level")
        appendLine("\t sessionId: $sessionId")
        appendLine("\t socialNetwork: $socialNetwork")
        if (!inProgress.isNullOrEmpty()) {
            appendLine("\t inProgress: $inProgress")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SocialConnect) return false
        if (level != other.level) return false
        if (sessionId != other.sessionId) return false
        if (socialNetwork != other.socialNetwork) return false
        if (inProgress != other.inProgress) return false
        return true
    }
}
