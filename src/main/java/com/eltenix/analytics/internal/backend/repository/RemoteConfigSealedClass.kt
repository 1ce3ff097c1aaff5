/*
 * Turns condition lists, parameter lists and user properties into JSON text. Each helper builds an
 * org.json structure and returns its string form. The two list helpers log a JSONException instead
 * of throwing it, and then return whatever was built before the failure.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.domain.events.abTests.Condition
import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A null receiver skips the loop, so the result is "[]".
 */
internal fun List<Condition>?.getConditions(): String {
    val jsonArray = JSONArray()
    try {
        this?.forEach { condition ->
            jsonArray.put(condition.toJson())
        }
    } catch (e: JSONException) {
        Logger.error("When trying to get json string from \n\t[getConditions] method" +
                "\nan Error has occurred:", e)
    }
    return jsonArray.toString()
}

internal fun List<Parameter>?.getParameters(): String {
    val jsonArray = JSONArray()
    try {
        this?.forEach { parameter ->
            val jsonObject = JSONObject()
            // Each parameter becomes {"key": ..., "values": {...}}, and its values map is copied
            // entry by entry.
            jsonObject.accumulate("key", parameter.key)
            val jsonValuesObject = JSONObject()
            parameter.values.forEach { (key, value) ->
                jsonValuesObject.accumulate(key, value)
            }
            jsonObject.accumulate("values", jsonValuesObject)
            jsonArray.put(jsonObject)
        }
    } catch (e: JSONException) {
        Logger.error("When trying to get json string from \n\t[getParameters] method" +
                "\nan Error has occurred:", e)
    }
    return jsonArray.toString()
}
internal fun UserProperties.getString(): String {
    val jsonUserProperties = JSONObject()
    // Only a non-null country is written, so a missing country yields "{}".
    country?.let { jsonUserProperties.accumulate("country", it) }
    return jsonUserProperties.toString()
}
