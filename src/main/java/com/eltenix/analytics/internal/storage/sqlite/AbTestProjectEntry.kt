/*
 * String constants naming the abTestProject SQLite table and its five columns, including `_id`.
 */
package com.eltenix.analytics.internal.storage.sqlite

internal object AbTestProjectEntry {
    const val tableName = "abTestProject"
    const val id = "_id"
    const val projectId = "projectId"
    const val userProperties = "userProperties"
    const val version = "version"
}
