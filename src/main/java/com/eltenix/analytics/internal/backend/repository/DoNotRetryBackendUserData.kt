/*
 * Stateless singleton BackendUserData outcome with no fields, matched by identity.
 */
package com.eltenix.analytics.internal.backend.repository

object DoNotRetryBackendUserData : BackendUserData()
