package com.eltenix.analytics.internal.core

import com.eltenix.analytics.internal.modues.messaging.IMessagingProxy
import com.eltenix.analytics.internal.modues.messaging.MessagingLogicProxy

/**
 * The analytics SDK's core. Its proxies exist from the start and log calls made before their logic
 * is set. The SDK's own start, which would set the logic and mark the core initialized, is not in
 * this program, so [isInitialized] stays false.
 */
internal class Core private constructor() {
    /**
     * Created together with the core, so callers can use it before the SDK starts.
     */
    val messagingProxy: IMessagingProxy = MessagingLogicProxy()
    val abTestInitialData = AbTestInitialData()
    /**
     * Only Core can set this. Nothing shown sets it, so it stays false.
     */
    var isInitialized = false
        private set

    companion object {
        /**
         * Created on first use of the class. Every caller shares this one core.
         */
        private val instance = Core()

        fun getInstance(): Core = instance
    }
}

/**
 * The remote config settings of the SDK's start: whether test experiment configs are kept.
 */
internal class AbTestInitialData {
    var cacheTestExperiment = false
}
