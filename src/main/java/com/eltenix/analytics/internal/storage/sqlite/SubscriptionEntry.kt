/*
 * Holds the subscriptions table name and column names as constants for SQL text and cursor
 * lookups.
 */
package com.eltenix.analytics.internal.storage.sqlite

internal object SubscriptionEntry {
    const val tableName = "subscriptions"
    const val id = "_id"
    const val projectId = "projectId"
    const val alreadySendRestoreEvent = "alreadySendRestoreEvent"
}
