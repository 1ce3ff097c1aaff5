package com.eltenix.analytics.internal.queue

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The SDK's serial queues: each runs its blocks one at a time, in the order they come.
 */
internal object QueueManager {
    /**
     * Each queue has its own thread. Order holds only within one queue, and a slow block on one
     * queue does not delay the other.
     */
    private val incoming: ExecutorService = Executors.newSingleThreadExecutor()
    private val remoteConfigStorage: ExecutorService = Executors.newSingleThreadExecutor()

    fun runIncoming(block: () -> Unit) {
        // The block runs later on the queue's thread; execute returns at once.
        incoming.execute(block)
    }

    fun remoteConfigStorageQueue(block: () -> Unit) {
        remoteConfigStorage.execute(block)
    }
}
