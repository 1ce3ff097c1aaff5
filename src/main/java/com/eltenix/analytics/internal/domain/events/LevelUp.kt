/*
 * Models a level-up analytics event carrying the reached level, the session id, optional
 * per-resource balance, spent, earned and bought amounts, and an in-progress list. The timestamp
 * is stamped once at construction. equals and hashCode compare only the constructor fields, so
 * events built at different moments with the same data are equal. The json getter turns the maps
 * into nested objects through addToJson and the list into an array. toString renders the same data
 * as indented text, and both skip null or empty collections.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONArray
import org.json.JSONObject

data class LevelUp(
    val level: Int,
    val sessionId: Long,
    val balance: MutableMap<String, Long>? = null,
    var spent: MutableMap<String, Long>? = null,
    var earned: MutableMap<String, Long>? = null,
    var bought: MutableMap<String, Long>? = null,
    val inProgress: MutableList<String>? = null
) : IEncodable {
    override val code = LEVEL_UP_CODE
    val timestamp: Long = System.currentTimeMillis()

    override fun toString(): String {
        val sb = StringBuffer()
        sb.append("\n\t code: $code\n")
        sb.append("\t timestamp: $timestamp\n")
        sb.append("\t level: $level\n")
        sb.append("\t sessionId: $sessionId\n")
        if (!balance.isNullOrEmpty()) {
            sb.append("\t balance: \n")
            balance.forEach { (resource, amount) -> sb.appendLine("\t\tresource: $resource amount: $amount ") }
        }
        // Copied to a local because spent is a var, so the compiler cannot smart-cast this.spent
        // to non-null after the check.
        val spent = this.spent
        if (!spent.isNullOrEmpty()) {
            sb.append("\t spent: \n")
            spent.forEach { (resource, amount) -> sb.appendLine("\t\tresource: $resource amount: $amount ") }
        }
        val earned = this.earned
        if (!earned.isNullOrEmpty()) {
            sb.append("\t earned: \n")
            earned.forEach { (resource, amount) -> sb.appendLine("\t\tresource: $resource amount: $amount ") }
        }
        val bought = this.bought
        if (!bought.isNullOrEmpty()) {
            sb.append("\t bought: \n")
            bought.forEach { (resource, amount) -> sb.appendLine("\t\tresource: $resource amount: $amount ") }
        }
        if (!inProgress.isNullOrEmpty()) {
            sb.append("\t inProgress: $inProgress\n")
        }

        return sb.toString()
    }

    override val json: String
        get() {
            return JSONObject().apply {
                // Each key is added once, so accumulate stores plain values here rather than
                // building arrays.
                accumulate("code", code)
                accumulate("timestamp", timestamp)
                accumulate("level", level)
                // A map that is null or empty leaves no key in the output.
                addToJson("balance", balance, this)
                addToJson("spent", spent, this)
                addToJson("earned", earned, this)
                addToJson("bought", bought, this)
                accumulate("sessionId", sessionId)
                // An empty list yields no inProgress key at all, the same as null.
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
        if (other !is LevelUp) return false

        if (level != other.level) return false
        if (sessionId != other.sessionId) return false
        if (balance != other.balance) return false
        if (spent != other.spent) return false
        if (earned != other.earned) return false
        if (bought != other.bought) return false
        if (inProgress != other.inProgress) return false

        return true
    }

    /**
     * Combines the fields with the usual 31 multiplier and uses 0 for a null collection; the maps
     * and list are mutable, so changing their contents after the event is placed in a hash set
     * changes its hash.
     */
    override fun hashCode(): Int {
        var result = level.hashCode()
        result = 31 * result + sessionId.hashCode()
        result = 31 * result + (balance?.hashCode() ?: 0)
        result = 31 * result + (spent?.hashCode() ?: 0)
        result = 31 * result + (earned?.hashCode() ?: 0)
        result = 31 * result + (bought?.hashCode() ?: 0)
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }
}
