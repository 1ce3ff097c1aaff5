/*
 * Holds the users table name and its column names as compile-time constants, for any place where
 * SQL text or cursor lookups need them by name. The _id column follows Android's row-id naming
 * convention.
 */
package com.eltenix.analytics.internal.storage.sqlite

internal object UserEntry {
    const val tableName = "users"

    const val id = "_id"
    const val projectId = "projectId"
    const val userId = "userId"
    const val sessionId = "sessionId"
    const val level = "level"
    const val lastForegroundTime = "lastForegroundTime"
    const val lastBackgroundTime = "lastBackgroundTime"
    const val isResourceAggregationEnable = "isResourceAggregationEnable"
    const val previousUserId = "previousUserId"
    const val isDefaultUser = "isDefaultUser"
}
