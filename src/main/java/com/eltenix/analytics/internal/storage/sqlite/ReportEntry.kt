/*
 * Constant names for the reports table: the `_id`, userId, uuid and packagesJson columns.
 */
package com.eltenix.analytics.internal.storage.sqlite

internal object ReportEntry {
    const val tableName = "reports"
    const val id = "_id"
    const val userId = "userId"
    const val uuid = "uuid"
    const val packagesJson = "packagesJson"
}
