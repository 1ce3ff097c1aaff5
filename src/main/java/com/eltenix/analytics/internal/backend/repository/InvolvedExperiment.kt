/*
 * Pairs a numeric experiment id with its group string.
 */
package com.eltenix.analytics.internal.backend.repository

data class InvolvedExperiment(
    val id: Long,
    val group: String
)
