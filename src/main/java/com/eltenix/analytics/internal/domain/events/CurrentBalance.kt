/*
 * Models a balance snapshot event for one session and renders it both as a JSON string and as a
 * tab-indented text dump. The timestamp is fixed once, when the object is built.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONObject

const val CURRENT_BALANCE = "cb"

data class CurrentBalance (
    val sessionId: Long,
    val balance: Map<String, Long>? = null,
    val level: Int
) : IEncodable{

    override val code: String = CURRENT_BALANCE
    /**
     * Declared outside the constructor, so data-class equals, hashCode and copy ignore it, and
     * copy() stamps a new time.
     */
    val timestamp = System.currentTimeMillis()

    override val json: String
        get() = JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("sessionId", sessionId)
            accumulate("level", level)
            addToJson("balance", balance, this)
        }.toString()

    override fun toString(): String {
        return StringBuffer("").apply {
            append("\n\t code: ${code}\n")
            append("\t timestamp: ${timestamp}\n")
            append("\t sessionId: ${sessionId}\n")
            append("\t level: ${level}\n")
            // A null or empty balance map leaves out the whole balance section.
            if (!balance.isNullOrEmpty()) {
                append("\t balance: \n")
                balance.map { append("\t\tresource: ${it.key} amount: ${it.value} \n") }
            }
        }.toString()
    }

}
