/*
 * Stateless singleton BackendUserData outcome, matched with is, holding no fields.
 */
package com.eltenix.analytics.internal.backend.repository

object BackendUserDataJsonError : BackendUserData()
