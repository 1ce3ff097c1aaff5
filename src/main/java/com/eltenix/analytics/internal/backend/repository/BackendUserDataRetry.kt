/*
 * BackendUserData outcome carrying a single retryAfter value as a Long.
 */
package com.eltenix.analytics.internal.backend.repository

data class BackendUserDataRetry(val retryAfter: Long) : BackendUserData()
