package com.ironsource

/**
 * Receives each dispatched event: its code and its entities in the order the factory gave them.
 */
internal interface AnalyticsSink {
    /**
     * The list is read-only here, and its order is the factory's, not grouped by type.
     */
    fun record(code: Int, entities: List<EventEntity>)
}
