/*
 * BackendUserData outcome holding an Int response and a nullable message.
 */
package com.eltenix.analytics.internal.backend.repository

data class BackendUserDataErrorWithResponse(val response: Int, val message: String?) : BackendUserData()
