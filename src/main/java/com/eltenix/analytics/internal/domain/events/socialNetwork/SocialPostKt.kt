/*
 * Declares the code string for a social post event.
 */
package com.eltenix.analytics.internal.domain.events.socialNetwork

internal const val SOCIAL_POST_CODE: String = "sp"
