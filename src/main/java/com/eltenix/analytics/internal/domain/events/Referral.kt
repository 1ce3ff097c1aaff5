/*
 * Models a referral analytics event for a session, holding optional source, encrypted source,
 * campaign, content, medium and term strings plus an in-progress list. The timestamp is taken once
 * when the object is built. Like code, it stays out of equals and hashCode, which compare only the
 * constructor fields. The json getter and toString emit the same fields under the same names,
 * including the snake_case encrypted_source key, and toString omits null strings and an empty
 * list.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONArray
import org.json.JSONObject

data class Referral(
    val sessionId: Long,
    val source: String? = null,
    val encryptedSource: String? = null,
    val campaign: String? = null,
    val content: String? = null,
    val medium: String? = null,
    val term: String? = null,
    val inProgress: MutableList<String>? = null
) : IEncodable {
    override val code = REFERRAL_CODE
    val timestamp: Long = System.currentTimeMillis()

    override fun toString(): String {
        val sb = StringBuffer()
        sb.append("\n\t code: $code\n")
        sb.append("\t timestamp: $timestamp\n")
        sb.append("\t sessionId: $sessionId\n")
        // toString skips only null strings; an empty string still prints its label.
        if (source != null) {
            sb.append("\t source: $source\n")
        }
        if (encryptedSource != null) {
            sb.append("\t encrypted_source: $encryptedSource\n")
        }
        if (campaign != null) {
            sb.append("\t campaign: $campaign\n")
        }
        if (content != null) {
            sb.append("\t content: $content\n")
        }
        if (medium != null) {
            sb.append("\t medium: $medium\n")
        }
        if (term != null) {
            sb.append("\t term: $term\n")
        }
        if (!inProgress.isNullOrEmpty()) {
            sb.append("\t inProgress: $inProgress\n")
        }

        return sb.toString()
    }

    override val json: String
        get() {
            return JSONObject().apply {
                accumulate("code", code)
                accumulate("timestamp", timestamp)
                accumulate("sessionId", sessionId)
                // With org.json, accumulating a null value stores nothing for that key, so absent
                // fields are missing from the output rather than written as JSON null.
                accumulate("source", source)
                accumulate("encrypted_source", encryptedSource)
                accumulate("campaign", campaign)
                accumulate("content", content)
                accumulate("medium", medium)
                accumulate("term", term)

                // As in LevelUp, an empty list adds no inProgress key, whereas an empty string
                // field is kept.
                if (!inProgress.isNullOrEmpty()) {
                    val inProgressArray = JSONArray()
                    for (inProgressItem in inProgress) {
                        inProgressArray.put(inProgressItem)
                    }
                    accumulate("inProgress", inProgressArray)
                }
            }.toString()
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Referral) return false

        if (sessionId != other.sessionId) return false
        if (source != other.source) return false
        if (encryptedSource != other.encryptedSource) return false
        if (campaign != other.campaign) return false
        if (content != other.content) return false
        if (medium != other.medium) return false
        if (term != other.term) return false
        if (inProgress != other.inProgress) return false

        return true
    }

    /**
     * Fields are folded in declaration order with the multiplier 31 and 0 for null, matching the
     * fields that equals compares.
     */
    override fun hashCode(): Int {
        var result = sessionId.hashCode()
        result = 31 * result + (source?.hashCode() ?: 0)
        result = 31 * result + (encryptedSource?.hashCode() ?: 0)
        result = 31 * result + (campaign?.hashCode() ?: 0)
        result = 31 * result + (content?.hashCode() ?: 0)
        result = 31 * result + (medium?.hashCode() ?: 0)
        result = 31 * result + (term?.hashCode() ?: 0)
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }
}
