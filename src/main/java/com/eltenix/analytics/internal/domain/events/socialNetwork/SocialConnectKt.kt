/*
 * Holds the code string that SocialConnect writes under the code key.
 */
package com.eltenix.analytics.internal.domain.events.socialNetwork

internal const val SOCIAL_CONNECT_CODE: String = "sc"
