package com.eltenix.push.internal.utils

import android.content.Context
import com.eltenix.push.internal.logic.notification.ActionType
import org.json.JSONArray
import org.json.JSONObject

/**
 * Push's own store (shared preferences): push events kept while analytics does not run, the last
 * push received or opened while no listener was set, and the ids of opened pushes.
 */
internal object PushBase {
    private const val FILE = "com.eltenix.push"
    private const val TOKENS_TO_SENDING = "tokensToSending"
    private const val LAST_PUSH_RECEIVED = "lastPushReceived"
    private const val LAST_PUSH_OPEN = "lastPushOpen"
    /**
     * Followed by the push id, for example "usedToken_42".
     */
    private const val USED_TOKEN = "usedToken_"

    /**
     * MODE_PRIVATE limits the file to this app.
     */
    private fun preferences(context: Context) = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    private fun event(timestamp: Long, type: PushConverter.PushType, pushId: Int, isApiSource: Boolean,
                      isPerformed: Boolean, isHidden: Boolean, action: String?) =
        JSONObject().put("timestamp", timestamp).put("type", type.name).put("pushId", pushId)
            .put("isApiSource", isApiSource).put("isPerformed", isPerformed).put("isHidden", isHidden)
            .put("action", action)

    fun saveTokensToSending(context: Context, timestamp: Long, type: PushConverter.PushType, pushId: Int,
                            isApiSource: Boolean, isPerformed: Boolean, isHidden: Boolean, action: String?) {
        val preferences = preferences(context)
        // Each call adds one event to the stored array. "[]" starts the array when none is stored
        // yet.
        val events = JSONArray(preferences.getString(TOKENS_TO_SENDING, "[]"))
            .put(event(timestamp, type, pushId, isApiSource, isPerformed, isHidden, action))
        // apply writes to disk in the background, but reads in this process see the new value at
        // once.
        preferences.edit().putString(TOKENS_TO_SENDING, events.toString()).apply()
    }

    /** Keeps an opened push under its id as a string, the key that [loadUsedToken] is given. */
    fun saveUsedToken(context: Context, timestamp: Long, type: PushConverter.PushType, pushId: Int,
                      isApiSource: Boolean, isPerformed: Boolean, isHidden: Boolean, action: String?) {
        val event = event(timestamp, type, pushId, isApiSource, isPerformed, isHidden, action)
        // One entry per push id, so a second open of the same push replaces the first.
        preferences(context).edit().putString(USED_TOKEN + pushId.toString(), event.toString()).apply()
    }

    /**
     * pushId comes as a string: "42" finds what saveUsedToken stored for 42.
     */
    fun loadUsedToken(context: Context, pushId: String): String? =
        preferences(context).getString(USED_TOKEN + pushId, null)

    fun saveLastPushReceived(data: Map<String, String>, context: Context) {
        // Only the last push is kept; a newer one replaces it.
        preferences(context).edit().putString(LAST_PUSH_RECEIVED, JSONObject(data).toString()).apply()
    }

    fun saveLastPushOpen(data: Map<String, String>, buttonId: String?, actionType: ActionType, context: Context) {
        // put with a null buttonId leaves the key out. takeLastPushOpen's optString then gives ""
        // and turns it back into null. actionType is stored but never read back.
        val open = JSONObject().put("data", JSONObject(data)).put("buttonId", buttonId).put("actionType", actionType.name)
        preferences(context).edit().putString(LAST_PUSH_OPEN, open.toString()).apply()
    }

    /** The last push received without a listener, removed from the store. */
    fun takeLastPushReceived(context: Context): HashMap<String, String>? =
        take(context, LAST_PUSH_RECEIVED)?.let { toMap(it) }

    /** The data and button id of the last push opened without a listener, removed from the store. */
    fun takeLastPushOpen(context: Context): Pair<HashMap<String, String>, String?>? =
        take(context, LAST_PUSH_OPEN)?.let { Pair(toMap(it.getJSONObject("data")), it.optString("buttonId").ifEmpty { null }) }

    /**
     * The key is removed before parsing, so each stored push is handed out at most once. A stored
     * value that is not JSON throws after it is already gone.
     */
    private fun take(context: Context, key: String): JSONObject? {
        val preferences = preferences(context)
        val value = preferences.getString(key, null) ?: return null
        preferences.edit().remove(key).apply()
        return JSONObject(value)
    }

    /**
     * The values were saved from a String map, so each one reads back as text.
     */
    private fun toMap(json: JSONObject): HashMap<String, String> =
        HashMap(json.keys().asSequence().associateWith { json.getString(it) })
}
