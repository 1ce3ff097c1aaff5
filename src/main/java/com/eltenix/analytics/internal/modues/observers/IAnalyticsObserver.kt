/*
 * Contract for connecting a logic broadcaster to external identifier and user-counting listeners,
 * and for reporting finished initialization to a registered callback.
 */
package com.eltenix.analytics.internal.modues.observers

import com.eltenix.analytics.external.analytics.DTDIdentifiersListener

interface IAnalyticsObserver {
    fun addIdentifiersListener(identifiersListener: DTDIdentifiersListener?)
    fun addLogicReceiver(logicBroadcaster: ILogicBroadcaster)
    fun setInitializationCallBack(callback: (() -> Unit)?)
    fun finishInitialization()
    fun addUserCountingListener(userCountingListener: IUserCountingListener)
}
