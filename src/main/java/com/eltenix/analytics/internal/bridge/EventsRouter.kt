/*
 * Lets the push module reach analytics through static calls on the Core singleton. Push events and
 * the token go to its messaging proxy, and log calls are sorted by level into the SDK's Logger.
 */
package com.eltenix.analytics.internal.bridge

import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.logger.Logger

/**
 * Push's way into analytics: its events go to the messaging proxy, its log to the SDK's log.
 */
internal object EventsRouter {

    /**
     * Callers such as the token sender check this before sending, because the send methods below
     * forward to the proxy whatever the state.
     */
    fun isInit(): Boolean = Core.getInstance().isInitialized

    fun sendPushReceived(timestamp: Long, pushId: Int) {
        Core.getInstance().messagingProxy.pushReceive(timestamp, pushId)
    }

    fun sendPushOpened(timestamp: Long, pushId: Int, actionId: String?) {
        Core.getInstance().messagingProxy.pushOpened(timestamp, pushId, actionId)
    }

    fun sendPushToken(token: String, isAllowed: Boolean) {
        Core.getInstance().messagingProxy.pushToken(token, isAllowed)
    }

    /**
     * Only Debug and Error pass the throwable on. For Info and Warning the value of e is dropped.
     */
    fun sendLog(logLevel: DTDLogLevel, message: String, e: Throwable?) {
        when (logLevel) {
            DTDLogLevel.Debug -> Logger.debug(message, e)
            DTDLogLevel.Info -> Logger.info(message)
            DTDLogLevel.Warning -> Logger.warning(message)
            DTDLogLevel.Error -> Logger.error(message, e)
        }
    }
}
