/*
 * Combines the analytics calls and ILogicBroadcaster, and adds starting the SDK, preparing
 * callbacks and applying a configuration.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.internal.modues.observers.ILogicBroadcaster

internal interface IAnalyticLogic : IAnalytics, ILogicBroadcaster {
    fun tryStartSDK()
    fun prepareCallBacks()
    fun applyAnalyticsConfiguration(validConfiguration: DTDAnalyticsConfiguration)
}
