/*
 * Holds a receipt with its signature, public key and a platform tag that defaults to android, and
 * serializes them into a JSON object string.
 */
package com.eltenix.analytics.internal.modues.anticheat

import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONException
import org.json.JSONObject

internal data class Receipt(
    val receipt: String = "",
    val signature: String = "",
    val publicKey: String = "",
    val platform: String = "android"
) {

    fun toJson(): String {
        return try {
            val json = JSONObject()
            json.put("receipt", receipt)
            // The JSON keys differ from the property names: signature is written as sig and
            // publicKey as key.
            json.put("sig", signature)
            json.put("key", publicKey)
            json.put("platform", platform)
            json.toString()
        } catch (e: JSONException) {
            Logger.error("", e)
            ""
        }
    }

}
