package com.eltenix.push.internal.utils

/**
 * The kinds of push event that push keeps for analytics.
 */
internal object PushConverter {
    /**
     * Declaration order fixes each kind's ordinal: PushReceived is 0 and PushOpened is 1.
     */
    enum class PushType { PushReceived, PushOpened }
}
