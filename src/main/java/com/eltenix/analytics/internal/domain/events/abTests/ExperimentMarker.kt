/*
 * Records one experiment id and its group, and converts it to and from a JSON object with the keys
 * id and group.
 */
package com.eltenix.analytics.internal.domain.events.abTests

import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONException
import org.json.JSONObject

data class ExperimentMarker(val idKey: Long, val group: String) {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            accumulate("id", idKey)
            accumulate("group", group)
        }
    }

    companion object {
        /**
         * A null string returns null. If the JSON is malformed, or id or group is missing or can't
         * be converted, the error is logged and null is returned.
         */
        fun fromJson(involved: String?): ExperimentMarker? {
            involved ?: return null
            return try {
                val json = JSONObject(involved)
                ExperimentMarker(json.getLong("id"), json.getString("group"))
            } catch (e: JSONException) {
                Logger.error("EventExperiment", e)
                null
            }
        }
    }
}
