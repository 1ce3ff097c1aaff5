/*
 * Describes one purchase paid in virtual currency as an encodable event tagged with
 * VIRTUAL_CURRENCY_PAYMENT_CODE. It exposes the purchase as a JSON object string through json and
 * as indented text through toString. The price map is handed to addToJson for the JSON form and
 * listed entry by entry in the text form. An optional inProgress list is written only when it is
 * non-empty.
 */
package com.eltenix.analytics.internal.domain.events.correncyPayment

import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.domain.events.addToJson
import org.json.JSONArray
import org.json.JSONObject

const val VIRTUAL_CURRENCY_PAYMENT_CODE: String = "vp"

internal data class VirtualCurrencyPayment(
    val level: Int,
    val sessionId: Long,
    val purchaseAmount: Long,
    val purchasePrice: Map<String, Long>,
    val purchaseType: String,
    val purchaseId: String,
    val inProgress: List<String>?
) : IEncodable {

    override val code: String = VIRTUAL_CURRENCY_PAYMENT_CODE

    /**
     * Declared in the body, so it is outside the data-class equals, hashCode and copy. Two events
     * with equal fields compare equal whatever their timestamps, and copy() stamps a fresh time.
     */
    val timestamp: Long = System.currentTimeMillis()

    override val json: String get() {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("level", level)
        json.accumulate("sessionId", sessionId)
        json.accumulate("purchaseAmount", purchaseAmount)
        addToJson("purchasePrice", purchasePrice, json)
        json.accumulate("purchaseType", purchaseType)
        json.accumulate("purchaseId", purchaseId)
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
        sb.append("\t purchaseAmount: $purchaseAmount\n")
        // An empty map prints no purchasePrice header, while a map of gold to 5 prints one line:
        // parameter key: gold value: 5.
        if (purchasePrice.isNotEmpty()) {
            sb.append("\t purchasePrice: \n")
            for ((key, value) in purchasePrice) {
                sb.append("\t\t parameter key: $key value: $value\n")
            }
        }
        sb.append("\t purchaseType: $purchaseType\n")
        sb.append("\t purchaseId: $purchaseId\n")
        inProgress?.let {
            if (it.isNotEmpty()) sb.append("\t inProgress: $inProgress\n")
        }
        return sb.toString()
    }
}
