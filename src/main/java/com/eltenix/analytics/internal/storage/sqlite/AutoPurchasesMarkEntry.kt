/*
 * Table and column name constants for the autoPurchasesMarks SQLite table.
 */
package com.eltenix.analytics.internal.storage.sqlite

internal object AutoPurchasesMarkEntry {
    const val tableName = "autoPurchasesMarks"
    const val id = "_id"
    const val projectId = "projectId"
    const val orderId = "orderId"
}
