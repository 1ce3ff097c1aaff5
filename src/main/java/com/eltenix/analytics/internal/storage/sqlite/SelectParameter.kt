/*
 * Pairs a column name with its ColumnType to describe one column that a select reads.
 */
package com.eltenix.analytics.internal.storage.sqlite

internal data class SelectParameter(
    val columnName: String,
    val columnType: ColumnType
)
