package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.logger.Logger
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * Thread-safe resolver of the current backend host.
 *
 * Starts with [primaryHost]; on a connectivity failure the caller
 * invokes [switchToNextHost] which advances the index deterministically —
 * race-safe under concurrent callers via a single-threaded executor.
 *
 * Also owns the "exhaustion fires at most once" latch so callers that
 * probe a depleted fallback list can report it only once.
 */
internal class HostResolver(
    private val primaryHost: String,
    private val fallbackHosts: List<String>
) : IHostResolver {

    /**
     * All reads and writes of activeIndex and exhaustionLogged run on this one thread, so no
     * locking is needed. The executor is never shut down here.
     */
    private val queue = Executors.newSingleThreadExecutor()

    private var activeIndex = 0
    private var exhaustionLogged = false

    /**
     * Rebuilt on every access; index 0 is always the primary host. Example: primary plus two
     * fallbacks gives indices 0..2.
     */
    private val allHosts: List<String> get() = listOf(primaryHost) + fallbackHosts

    override val hasFallbacks: Boolean get() = fallbackHosts.isNotEmpty()

    override fun currentHost(): String =
        queue.submit(Callable { allHosts[activeIndex] }).get()

    override fun switchToNextHost(failedHost: String): HostSwitchResult {
        return queue.submit(Callable<HostSwitchResult> {
            // A caller holding a stale host gets the current one back instead of advancing again,
            // so two tasks failing on the same host move the chain only one step.
            if (allHosts[activeIndex] != failedHost) {
                return@Callable HostSwitchResult.AlreadySwitched(allHosts[activeIndex])
            }

            val nextIndex = activeIndex + 1
            // Stays on the last host once the chain is exhausted; activeIndex is never incremented
            // past allHosts.size - 1.
            if (nextIndex >= allHosts.size) {
                return@Callable HostSwitchResult.Exhausted
            }

            try {
                activeIndex = nextIndex
                HostSwitchResult.Switched(failedHost, allHosts[activeIndex])
            } catch (e: Exception) {
                Logger.error("[Backend Module]", e)
                HostSwitchResult.Exhausted
            }
        }).get()
    }

    override fun markExhaustionIfNeeded(): Boolean {
        return queue.submit(Callable {
            if (exhaustionLogged) false
            else {
                exhaustionLogged = true
                true
            }
        }).get()
    }

    override fun clearExhaustion() {
        // Fire-and-forget: returns before the latch is cleared, but later submitted tasks still
        // run after it because the queue is FIFO.
        queue.execute { exhaustionLogged = false }
    }

    override fun reset() {
        // Asynchronous like clearExhaustion; a currentHost call made afterwards still sees the
        // primary host because it queues behind this task.
        queue.execute {
            activeIndex = 0
            exhaustionLogged = false
        }
    }
}
