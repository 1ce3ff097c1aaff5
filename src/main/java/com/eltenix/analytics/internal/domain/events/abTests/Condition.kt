/*
 * Holds one A/B test condition and writes it to a JSON object, with the comparison's own JSON
 * nested under its key.
 */
package com.eltenix.analytics.internal.domain.events.abTests

import org.json.JSONArray
import org.json.JSONObject

data class Condition(
    var eventCode: String = "",
    val searchPath: List<String> = mutableListOf(),
    var conditionsType: ConditionsType,
    var comparison: Comparison,
    var isChecked: Boolean = false
) {
    /**
     * The search path is copied into a JSONArray; isChecked is never written.
     */
    fun toJson() = JSONObject().apply {
        accumulate("code", eventCode)
        val arr = JSONArray()
        searchPath.forEach {
            arr.put(it)
        }
        accumulate("searchPath", arr)
        accumulate("conditionsType", conditionsType)
        accumulate("comparison", comparison.toJson())
    }
}
