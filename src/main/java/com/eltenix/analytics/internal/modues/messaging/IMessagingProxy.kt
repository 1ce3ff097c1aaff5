/*
 * Adds initialize, so the messaging logic can be attached after the proxy is created.
 */
package com.eltenix.analytics.internal.modues.messaging

internal interface IMessagingProxy : IMessaging {
    fun initialize(messagingLogic: IMessaging)
}
