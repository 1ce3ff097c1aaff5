package com.eltenix.analytics.internal.storage.sqlite

/**
 * The type of a column read from a query.
 */
internal sealed class ColumnType
