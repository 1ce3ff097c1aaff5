/*
 * Holds remote parameters as a key-to-value map and converts that map to and from a JSON object
 * string. fromJson copies every top-level key with its parsed value, and toString writes the map
 * back through accumulate.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONException
import org.json.JSONObject

internal class RemoteParameters(
        var parameters: Map<String, Any?> = mapOf()
) {

    override fun toString(): String {
        var result = JSONObject()
        parameters.forEach {
            result.accumulate(it.key, it.value)
        }
        return result.toString()
    }
    companion object {
        fun fromJson(remote: String): RemoteParameters {
            val result = RemoteParameters()
            try {
                // The map is assigned only after every key is read, so malformed input leaves the
                // result with an empty map, and the error is logged rather than thrown.
                val items = mutableMapOf<String, Any>()
                val obj = JSONObject(remote)
                val iter: Iterator<String> = obj.keys()
                while (iter.hasNext()) {
                    val key = iter.next()
                    // Nested objects and arrays are kept as JSONObject or JSONArray values, not
                    // converted.
                    val value = obj.get(key)
                    items[key] = value
                }
                result.parameters = items

            } catch (e: JSONException) {
                Logger.error("When trying to get json string from \n\t[RemoteParameters] class" +
                        "\nan Error has occurred:", e)
            }
            return result
        }
    }

}
