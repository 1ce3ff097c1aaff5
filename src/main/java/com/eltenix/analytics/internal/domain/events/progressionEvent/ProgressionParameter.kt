package com.eltenix.analytics.internal.domain.events.progressionEvent

/**
 * domain model for ProgressionParameter
 * contains Progression outcome data
 */
internal data class ProgressionParameter(val success: Boolean,
                                val duration: Int?,
                         val difficulty: Int?,
                               val source: String?)
