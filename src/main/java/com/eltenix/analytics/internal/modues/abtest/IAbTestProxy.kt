/*
 * Declares the caller-facing A/B test calls. getConfig is nullable, so an implementation can
 * answer before any logic is attached, as AbTestLogicProxy does.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository

interface IAbTestProxy {
    fun getConfig(): UserRemoteConfig?
    fun initialize(abTestLogic: IAbTestLogic, lifecycleRepository: ILifecycleRepository)
    fun startActivity()
    fun stopActivity()
    fun invalidateActiveConfig()
    fun resetActiveConfigData()
    fun resetConfig()
}
