package ru.rustore.sdk.pay.internal

import org.json.JSONObject

/**
 * [JSONObject] returns "null" instead of null value for a null field.
 */
internal fun JSONObject.optNullableString(key: String): String? {
    // Without this check optString returns the text "null" for a JSON null.
    return if (isNull(key)) {
        null
    } else {
        optString(key)
    }
}
