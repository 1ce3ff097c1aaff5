/*
 * Converts a user card, a map from key to PeopleParameter, to and from JSON text. json() writes
 * the card as an array of one-key objects, and fromJson reads that same shape back into the
 * matching parameter types. jsonForSending builds one flat object instead, and getChangedKeys
 * parses a JSON array of key strings.
 */
package com.eltenix.analytics.internal.domain.events.people

import com.eltenix.analytics.internal.modues.people.PeopleReservedKeys
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each entry becomes its own one-key object, so {a=Long 1, b=Empty} gives [{"a":1},{"b":null}], in
 * the map's iteration order.
 */
internal fun Map<String, PeopleParameter>.json(): String {
    val jsonArray = JSONArray()
    forEach { (k, v) ->
        when (v) {
            is PeopleParameterString -> {
                jsonArray.put(JSONObject().accumulate(k, v.value))
            }
            is PeopleParameterLong -> {
                jsonArray.put(JSONObject().accumulate(k, v.value))
            }
            is PeopleParameterBoolean -> {
                jsonArray.put(JSONObject().accumulate(k, v.value))
            }
            is PeopleParameterDouble -> {
                jsonArray.put(JSONObject().accumulate(k, v.value))
            }
            is PeopleParameterEmpty -> {
                // JSONObject.NULL keeps the key in the output as null, so fromJson can rebuild it
                // as PeopleParameterEmpty.
                jsonArray.put(JSONObject().accumulate(k, JSONObject.NULL))
            }
        }
    }
    return jsonArray.toString()
}

/**
 * Map keys are unique, so accumulate never meets an existing key and only puts a plain value.
 */
internal fun Map<String, PeopleParameter>.jsonForSending(): JSONObject {
    val jsonObject = JSONObject()
    forEach { (k, v) ->
        when (v) {
            is PeopleParameterString -> {
                jsonObject.accumulate(k, v.value)
            }
            is PeopleParameterLong -> {
                jsonObject.accumulate(k, v.value)
            }
            is PeopleParameterBoolean -> {
                jsonObject.accumulate(k, v.value)
            }
            is PeopleParameterDouble -> {
                jsonObject.accumulate(k, v.value)
            }
            is PeopleParameterEmpty -> {
                jsonObject.accumulate(k, JSONObject.NULL)
            }
        }
    }
    return jsonObject
}

private fun List<String>.json(): String {
    val jsonArray = JSONArray()
    forEach {
        jsonArray.put(it)
    }
    return jsonArray.toString()
}

/**
 * Empty text gives an empty list without parsing; otherwise every array element must be a string
 * or the cast below throws.
 */
internal fun getChangedKeys(json: String): List<String> {
    if (json == "") {
        return arrayListOf()
    }

    val changedKeys = mutableListOf<String>()
    val jsonArray = JSONArray(json)
    val jsonArraySize = jsonArray.length()
    for (i in 0 until jsonArraySize) {
        val itemStr = jsonArray.get(i) as String
        changedKeys.add(itemStr)
    }
    return changedKeys
}

/**
 * Reads the shape written by json(); a key repeated across items keeps the last value read.
 */
internal fun fromJson(json: String): Map<String, PeopleParameter> {
    if (json == "" || json == "[]") {
        return mutableMapOf()
    }

    val result = mutableMapOf<String, PeopleParameter>()
    val jsonArray = JSONArray(json)
    val jsonArraySize = jsonArray.length()

    for (i in 0 until jsonArraySize) {
        val item = jsonArray.get(i) as JSONObject
        val iterator: Iterator<String> = item.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            if (item.isNull(key))
                result[key] = PeopleParameterEmpty()
            else {
                // Integers returned as Int or Long both become PeopleParameterLong; values of
                // other types, such as nested arrays or objects, match no branch and are dropped.
                when(val value = item[key]) {
                    is Double -> result[key] = PeopleParameterDouble(value)
                    is Long -> result[key] = PeopleParameterLong(value)
                    is Boolean -> addPeopleParameterCheater(key, value, result)
                    is String -> result[key] = PeopleParameterString(value)
                    is Int -> result[key] = PeopleParameterLong(value.toLong())
                }
            }
        }
    }
    return result
}

/**
 * Stores value as a PeopleParameterBoolean under key; the cast throws if value is not a Boolean.
 */
internal fun addPeopleParameterCheater(
    key: String,
    value: Any,
    param: MutableMap<String, PeopleParameter>,
) {
    if (key == PeopleReservedKeys.Cheater.value) {
        if (!(value as Boolean)) {
            param[key] = PeopleParameterBoolean(false)
        } else {
            param[key] = PeopleParameterBoolean(true)
        }
    } else
        param[key] = PeopleParameterBoolean(value as Boolean)
}
