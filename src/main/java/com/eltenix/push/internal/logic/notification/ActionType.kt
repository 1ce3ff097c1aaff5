package com.eltenix.push.internal.logic.notification

/**
 * What a tap on a push or on its button does: open the app, or open it with a deep link.
 */
enum class ActionType {
    APP,
    DEEPLINK;

    companion object {
        /**
         * Matches ignoring case. Null, empty or unknown text gives null.
         */
        fun from(value: String?): ActionType? = values().firstOrNull { it.name.equals(value, ignoreCase = true) }
    }
}
