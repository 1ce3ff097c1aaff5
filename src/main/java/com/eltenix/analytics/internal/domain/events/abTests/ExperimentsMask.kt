/*
 * Holds an experiment id with a mutable list of event keys.
 */
package com.eltenix.analytics.internal.domain.events.abTests

class ExperimentsMask(
    val experimentId: Long,
    val maskEventKeys: MutableList<String> = mutableListOf()
)
