/*
 * Converts resource-amount maps to JSON: getJson copies each entry as a key, and addToJson
 * attaches the object to a parent only when non-empty.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONObject

internal fun addToJson(name: String, resources: Map<String, Long>?, parentJson: JSONObject) {
    if (resources != null) {
        val resourcesJson = resources.getJson()
        if (resourcesJson.length() > 0) {
            parentJson.accumulate(name, resourcesJson)
        }
    }
}

internal fun Map<String, Long>.getJson(): JSONObject {
    val json = JSONObject()
    this.forEach { (resource, amount) ->
        json.accumulate(resource, amount)
    }
    return json
}
