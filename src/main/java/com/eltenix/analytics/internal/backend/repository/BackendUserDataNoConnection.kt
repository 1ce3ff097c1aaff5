/*
 * Stateless singleton BackendUserData outcome with no fields, matched with is.
 */
package com.eltenix.analytics.internal.backend.repository

object BackendUserDataNoConnection : BackendUserData()
