/*
 * Exposes two nullable callback slots that an observer assigns, plus forceUpdate.
 */
package com.eltenix.analytics.internal.modues.observers

interface ILogicBroadcaster {

    fun forceUpdate()

    var userCounting: ((isEnabled: Boolean) -> Unit)?
    var onBackendIdentifiersUpdate: ((elteNixID: Long?) -> Unit)?
}
