/*
 * Constant names for the remoteConfigParameters table. Its seven columns include both projectId
 * and userId, unlike the entries here that carry only one of them.
 */
package com.eltenix.analytics.internal.storage.sqlite

internal object RemoteConfigParametersEntry {
    const val tableName = "remoteConfigParameters"
    const val id = "_id"
    const val projectId = "projectId"
    const val userId = "userId"
    const val parameters = "parameters"
    const val remoteVersion = "remoteVersion"
    const val isInvalidated = "isInvalidated"
    const val defaults = "defaults"
}
