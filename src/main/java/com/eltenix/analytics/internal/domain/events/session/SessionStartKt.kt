/*
 * Holds the code string that SessionStart writes under the code key.
 */
package com.eltenix.analytics.internal.domain.events.session

internal const val SESSION_START_CODE: String = "ss"
