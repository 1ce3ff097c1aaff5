/*
 * Names the sdkTools table and its _id and metadata columns as compile-time constants for SQL.
 */
package com.eltenix.analytics.internal.storage.sqlite

internal object SdkToolsEntry {

    const val tableName = "sdkTools"
    const val id = "_id"
    const val metadata = "metadata"
}
