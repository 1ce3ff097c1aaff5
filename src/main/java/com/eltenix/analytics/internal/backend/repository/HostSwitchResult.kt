package com.eltenix.analytics.internal.backend.repository

/**
 * Result of a hint to advance [HostResolver] to the next host in the fallback chain.
 */
sealed class HostSwitchResult {
    /** Advanced from [from] to [to]. */
    data class Switched(val from: String, val to: String) : HostSwitchResult()

    /** Another caller already advanced the chain past the caller's host. */
    data class AlreadySwitched(val host: String) : HostSwitchResult()

    /** No more hosts in the chain. */
    object Exhausted : HostSwitchResult()
}
