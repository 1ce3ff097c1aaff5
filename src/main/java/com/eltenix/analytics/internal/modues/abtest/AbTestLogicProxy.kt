/*
 * Forwards A/B test calls to an IAbTestLogic that is attached later by initialize, so callers can
 * use the proxy before any logic exists. Start, stop and both reset calls are queued through
 * QueueManager.runIncoming, while getConfig and invalidateActiveConfig run at once on the caller's
 * thread. initialize also registers a lifecycle listener, so going to the background stops the
 * logic's activity and coming to the foreground starts it. Until initialize runs, calls do nothing
 * or log an error, and getConfig returns null.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.internal.lifecycle.ILifecycle
import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager

internal class AbTestLogicProxy : IAbTestProxy {
    /**
     * Stays null until initialize. Queued blocks read it when they run, not when they are queued.
     */
    var abTestLogic: IAbTestLogic? = null
    private val lifecycleListener = object : ILifecycle {
        override fun onEnterBackground() {
            QueueManager.runIncoming {
                this@AbTestLogicProxy.abTestLogic?.stopActivity()
            }
        }

        override fun onEnterForeground() {
            QueueManager.runIncoming {
                this@AbTestLogicProxy.abTestLogic?.startActivity()
            }
        }
    }

    private fun logNotInitialized(method: String) {
        Logger.error(
            "In the $method method error has occurred: " +
                    "The SDK is not initialized yet!",
            null
        )
    }

    override fun initialize(abTestLogic: IAbTestLogic, lifecycleRepository: ILifecycleRepository) {
        this.abTestLogic = abTestLogic
        lifecycleRepository.addLifeCycleListener(lifecycleListener)
    }

    /**
     * With no logic attached, this does nothing and logs nothing, unlike the two reset calls.
     */
    override fun startActivity() {
        QueueManager.runIncoming {
            this.abTestLogic?.startActivity()
        }
    }

    override fun stopActivity() {
        QueueManager.runIncoming {
            this.abTestLogic?.stopActivity()
        }
    }

    /**
     * Not queued: the result comes straight from the current logic, or is null after an error is
     * logged.
     */
    override fun getConfig(): UserRemoteConfig? {
        this.abTestLogic?.let {
            return it.getConfig()
        }
        logNotInitialized("getConfig")
        return null
    }

    override fun invalidateActiveConfig() {
        this.abTestLogic?.let {
            it.invalidateActiveConfig()
            return
        }
        logNotInitialized("invalidateActiveConfig")
    }

    override fun resetActiveConfigData() {
        QueueManager.runIncoming {
            this.abTestLogic?.let {
                it.resetActiveConfigData()
                // Returning from the block skips the not-initialized log that follows.
                return@runIncoming
            }
            logNotInitialized("resetActiveConfigData")
        }
    }

    override fun resetConfig() {
        QueueManager.runIncoming {
            this.abTestLogic?.let {
                it.resetConfig()
                return@runIncoming
            }
            logNotInitialized("resetConfig")
        }
    }
}
