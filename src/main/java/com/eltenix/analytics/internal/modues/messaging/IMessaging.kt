/*
 * Contract for reporting push-notification opens, deliveries and token updates.
 */
package com.eltenix.analytics.internal.modues.messaging

internal interface IMessaging {
    fun pushOpened(timestamp: Long, pushId: Int, button: String?)
    fun pushReceive(timestamp: Long, pushId: Int)
    fun pushToken(token: String, isAllowed: Boolean)
}
