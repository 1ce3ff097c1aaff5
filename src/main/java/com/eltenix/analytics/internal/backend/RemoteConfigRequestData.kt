/*
 * Builds a request body that re-parses the sdkBody and userCard JSON strings and nests them as
 * objects under two keys.
 */
package com.eltenix.analytics.internal.backend

import org.json.JSONObject

data class RemoteConfigRequestData(val sdkBody: Versions, val userCard: BackendUserCard) {
    fun getJson(): String {
        val json = JSONObject()
        json.accumulate("sdkBody", JSONObject(sdkBody.getJson()))
        json.accumulate("userCard", JSONObject(userCard.getJson()))
        return json.toString()
    }
}
