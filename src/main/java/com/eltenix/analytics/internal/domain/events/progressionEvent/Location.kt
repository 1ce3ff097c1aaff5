package com.eltenix.analytics.internal.domain.events.progressionEvent

/**
 * domain model for Location
 * used for handling current states and time of Location
 */
internal data class Location(val name: String, val source: String?, val difficulty: Int?) {
    /**
     * Set once when the instance is built, so it records creation time, and copy() stamps a new
     * time.
     */
    val timestamp: Long = System.currentTimeMillis()
}
