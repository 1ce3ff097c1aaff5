package com.eltenix.push.external

import com.eltenix.push.internal.logic.notification.ActionType
import org.json.JSONArray

/**
 * A push message read from the data of a cloud message: "id" (the push id, also the notification
 * id), "title", "body", "action" (app or deeplink) with its "link", "background", "hidden" (no
 * notification is shown), "api" (sent through the API), and "buttons", a JSON array of objects with
 * "id", "text", "action", "link" and "background".
 */
class DTDPushMessage(data: HashMap<String, String>) {
    val allPushData: Map<String, String> = data
    /**
     * A missing or non-numeric id gives 0, so all such pushes share notification id 0.
     */
    val systemId: Int = data["id"]?.toIntOrNull() ?: 0
    val title: String? = data["title"]
    val body: String? = data["body"]
    val actionType: ActionType? = ActionType.from(data["action"])
    val actionString: String? = data["link"]
    /**
     * Only "true", in any letter case, gives true; null or any other text gives false.
     */
    val isBackground: Boolean = data["background"].toBoolean()
    val isHidden: Boolean = data["hidden"].toBoolean()
    val isApiSource: Boolean = data["api"].toBoolean()
    val actions: List<DTDActionButton> = data["buttons"]?.let { buttons ->
        val array = JSONArray(buttons)
        (0 until array.length()).map { array.getJSONObject(it) }.map {
            DTDActionButton(
                id = it.optString("id").ifEmpty { null },
                text = it.optString("text").ifEmpty { null },
                actionType = ActionType.from(it.optString("action")),
                actionString = it.optString("link").ifEmpty { null },
                isBackground = it.optBoolean("background")
            )
        }
    } ?: emptyList()

    /** True once the listener has been told of the open. */
    var isPerformed: Boolean = false
        private set

    fun perform() {
        // Nothing sets this back to false, so once performed a message stays performed.
        isPerformed = true
    }
}
