/*
 * Constant names for the events table: the `_id`, userId, code and eventJson columns.
 */
package com.eltenix.analytics.internal.storage.sqlite

internal object EventEntry {
    const val tableName = "events"
    const val id = "_id"
    const val userId = "userId"
    const val code = "code"
    const val eventJson = "eventJson"
}
