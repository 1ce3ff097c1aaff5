package com.eltenix.push.external

import com.eltenix.push.internal.logic.notification.ActionType

/**
 * An action button of a push notification. A background button runs without opening the app.
 */
data class DTDActionButton(
    val id: String?,
    val text: String?,
    val actionType: ActionType?,
    val actionString: String?,
    val isBackground: Boolean
)
