/*
 * Creates a new ThreadPoolExecutor per invoke, shaped like a cached pool but with three lasting
 * core threads.
 */
package ru.rustore.sdk.reactive.core

import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Фабрика, позволяющая создавать [ThreadPoolExecutor] аналогично [Executors][java.util.concurrent.Executors.newCachedThreadPool]
 **/
internal object ThreadPoolFactory : () -> ThreadPoolExecutor {

    private const val TIMEOUT_SECONDS = 10L
    private const val CORE_SIZE = 3
    /**
     * Unbounded since SynchronousQueue stores no tasks, so each submit takes an idle thread or
     * starts one; threads beyond three die after ten idle seconds.
     */
    private const val MAX_SIZE = Int.MAX_VALUE

    override fun invoke(): ThreadPoolExecutor =
        ThreadPoolExecutor(
            CORE_SIZE,
            MAX_SIZE,
            TIMEOUT_SECONDS,
            TimeUnit.SECONDS,
            SynchronousQueue()
        )
}
