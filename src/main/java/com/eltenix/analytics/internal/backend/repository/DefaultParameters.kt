/*
 * Holds remote config defaults as a key-to-value map, filled from a JSON object string by fromJson
 * and turned back into JSON text by toString.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONException
import org.json.JSONObject

class DefaultParameters(var defaults: Map<String, Any> = emptyMap()) {
    companion object {
        fun fromJson(remote: String): DefaultParameters {
            val parameters = DefaultParameters()
            try {
                val map: MutableMap<String, Any> = LinkedHashMap()
                val json = JSONObject(remote)
                json.keys().forEach {
                    map[it] = json.get(it)
                }
                // The map is assigned only after every key is copied, so a parse failure leaves
                // defaults empty, never half filled.
                parameters.defaults = map
            } catch (e: JSONException) {
                Logger.error(
                    "When trying to get json string from \n\t[DefaultParameters] class\nan Error has occurred:",
                    e
                )
            }
            return parameters
        }
    }

    override fun toString(): String {
        val json = JSONObject()
        // Map keys are unique, so accumulate adds each key once, as put would.
        defaults.forEach {
            json.accumulate(it.key, it.value)
        }
        return json.toString()
    }
}
