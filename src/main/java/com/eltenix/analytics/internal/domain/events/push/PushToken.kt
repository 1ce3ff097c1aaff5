/*
 * Models a push-token analytics event carrying the token and whether pushes are allowed. It
 * renders as a JSON string and as a tab-indented dump, and equality and hashing cover all five
 * fields. Unlike the push events, this one passes sessionId to the JSON unconditionally and always
 * prints it in toString.
 */
package com.eltenix.analytics.internal.domain.events.push

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONObject

internal const val PUSH_TOKEN_CODE = "pt"

internal data class PushToken(
    override val code: String = PUSH_TOKEN_CODE,
    val timestamp: Long = System.currentTimeMillis(),
    val sessionId: Long?,
    val token: String,
    val isAllowed: Boolean
) : IEncodable {
    override val json: String get() {
        val obj = JSONObject()
        // Writes the constant, not the code property, so the JSON says the constant's value even
        // if code was overridden; equals and toString still use the property.
        obj.accumulate("code", PUSH_TOKEN_CODE)
        obj.accumulate("timestamp", timestamp)
        // No null check here, unlike the opened and received events.
        obj.accumulate("sessionId", sessionId)
        obj.accumulate("token", token)
        obj.accumulate("isAllowed", isAllowed)

        return obj.toString()
    }

    override fun hashCode(): Int {
        var result = code.hashCode()

        result = 31 * result + timestamp.hashCode()
        result = 31 * result + (sessionId?.hashCode() ?: 0)
        result = 31 * result + token.hashCode()
        // A Boolean is folded in as 1 for true and 0 for false.
        result = 31 * result + (if (isAllowed) 1 else 0)

        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PushToken) return false

        if (code != other.code) return false
        if (timestamp != other.timestamp) return false
        if (sessionId != other.sessionId) return false
        if (token != other.token) return false
        if (isAllowed != other.isAllowed) return false

        return true
    }


    /**
     * Every field is printed, so a null sessionId appears as the text null.
     */
    override fun toString(): String {
        val buffer = StringBuffer()
        buffer.append("\n")
            .append("\t code: $code").append("\n")
            .append("\t timestamp: $timestamp").append("\n")
            .append("\t sessionId: $sessionId").append("\n")
            .append("\t token: $token").append("\n")
            .append("\t isAllowed: $isAllowed").append("\n")

        return buffer.toString()
    }
}
