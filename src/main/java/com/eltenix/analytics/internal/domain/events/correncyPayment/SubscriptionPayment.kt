/*
 * Describes one subscription purchase as an encodable event tagged with SUBSCRIPTION_PAYMENT_CODE.
 * It turns its fields into a JSON object string through json and into indented multi-line text
 * through toString. Both outputs read the same read-only constructor values and a timestamp fixed
 * once at construction.
 */
package com.eltenix.analytics.internal.domain.events.correncyPayment

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONArray
import org.json.JSONObject

const val SUBSCRIPTION_PAYMENT_CODE: String = "sbs"

internal class SubscriptionPayment(
    val sessionId: Long,
    val level: Int,
    val price: Double,
    val orderId: String,
    val productId: String,
    val currencyCode: String,
    val inProgress: List<String>?
) : IEncodable {

    override val code: String = SUBSCRIPTION_PAYMENT_CODE

    /**
     * Set when the object is created, not when json is read, so every serialisation of one
     * instance reports the same time.
     */
    val timestamp: Long = System.currentTimeMillis()

    override val json: String get() {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("sessionId", sessionId)
        json.accumulate("level", level)
        json.accumulate("price", price)
        json.accumulate("orderId", orderId)
        json.accumulate("productId", productId)
        json.accumulate("currencyCode", currencyCode)
        // A null or empty list leaves the inProgress key out entirely rather than writing an empty
        // array.
        inProgress?.let {
            if (it.isNotEmpty()) {
                val array = JSONArray()
                for (item in it) {
                    array.put(item)
                }
                json.accumulate("inProgress", array)
            }
        }
        return json.toString()
    }

    override fun toString(): String {
        val sb = StringBuffer()
        sb.append("\n\t code: $code\n")
        sb.append("\t timestamp: $timestamp\n")
        sb.append("\t level: $level\n")
        sb.append("\t sessionId: $sessionId\n")
        sb.append("\t price: $price\n")
        sb.append("\t orderId: $orderId\n")
        sb.append("\t productId: $productId\n")
        sb.append("\t currencyCode: $currencyCode\n")
        inProgress?.let {
            if (it.isNotEmpty()) {
                // Uses the list's own toString, so a list holding a and b prints as [a, b].
                sb.append("\t inProgress: ${inProgress}\n")
            }
        }

        return sb.toString()
    }
}
