/*
 * Adds to IAnalytics an initialize step that takes the logic and a lifecycle repository, plus
 * setters for custom and proxy URLs and getters that answer through callbacks.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository

interface IAnalyticsProxy : IAnalytics {
    fun getCustomUrl(value: (String) -> Unit)
    fun getProxyUrl(value: (String) -> Unit)
    fun initialize(analyticsLogic: IAnalytics, lifecycleRepository: ILifecycleRepository)
    fun setCustomUrl(value: String)
    fun setProxyUrl(value: String)
}
