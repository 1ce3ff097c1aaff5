/*
 * Describes the user for backend requests and turns locale, level id and OS version into a flat
 * JSON object string.
 */
package com.eltenix.analytics.internal.backend

import org.json.JSONObject

data class BackendUserCard(
        val locale: String,
        var levelId: Int,
        val osVersion: String,
) {
    fun getJson(): String {
        val json = JSONObject()
        json.accumulate("locale", locale)
        json.accumulate("levelId", levelId)
        json.accumulate("osVersion", osVersion)
        return json.toString()
    }
}
