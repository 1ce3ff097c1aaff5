package com.eltenix.push.external

/**
 * The host's push listener: the data of each delivered push, and each opened push with the tapped
 * button (null for a tap on the body).
 */
interface DTDPushListener {
    /**
     * Also called once with a push that was stored while no listener was set.
     */
    fun onPushNotificationReceived(message: Map<String, String>)
    fun onPushNotificationOpened(pushMessage: DTDPushMessage, actionButton: DTDActionButton?)
}
