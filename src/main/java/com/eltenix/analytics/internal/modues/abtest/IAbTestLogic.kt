/*
 * Declares the A/B test operations that AbTestLogicProxy forwards to. Its getConfig is non-null,
 * while the proxy's getConfig may return null.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration

interface IAbTestLogic {
    fun getConfig(): UserRemoteConfig
    fun startActivity()
    fun stopActivity()
    fun invalidateActiveConfig()
    fun resetActiveConfigData()
    fun resetConfig()
    fun prepareCallbacks()
    fun startAbTestLogic(analyticsConfig: DTDAnalyticsConfiguration)
}
