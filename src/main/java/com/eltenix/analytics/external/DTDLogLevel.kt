package com.eltenix.analytics.external

/**
 * Levels of the SDK's log messages.
 */
enum class DTDLogLevel {
    /**
     * EventsRouter.sendLog maps each level to the Logger call of the same name.
     */
    Debug,
    Info,
    Warning,
    Error
}
