package com.eltenix.analytics.internal.backend.repository

/**
 * Implementations must serialize switchToNextHost so the failedHost check and the advance happen
 * atomically.
 */
internal interface IHostResolver {
    /**
     * Current host to use for outgoing requests.
     */
    fun currentHost(): String

    /**
     * True if there are any fallback hosts beyond the primary host.
     */
    val hasFallbacks: Boolean

    /**
     * Advance to the next host in the chain. [failedHost] is the host the caller
     * just got a connectivity failure from — guards against double-advancing when
     * multiple tasks fail on the same broken host simultaneously.
     */
    fun switchToNextHost(failedHost: String): HostSwitchResult

    /**
     * Returns `true` exactly once — the first time it's called, or after [reset]
     * or [clearExhaustion] — and `false` for every subsequent call until
     * [clearExhaustion] or [reset] resets the latch.
     */
    fun markExhaustionIfNeeded(): Boolean

    /** Resets the latch consumed by [markExhaustionIfNeeded]. */
    fun clearExhaustion()

    /** Resets to the primary host and clears the exhaustion latch. */
    fun reset()
}
