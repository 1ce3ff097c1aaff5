/*
 * Holds the code string that UserEngagement writes under the code key.
 */
package com.eltenix.analytics.internal.domain.events.session

internal const val USER_ENGAGEMENT_CODE: String = "ue"
