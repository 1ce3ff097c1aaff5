package com.eltenix.analytics.internal.storage.sqlite

/**
 * Memberless singleton subtype of ColumnType, told apart from its siblings only by type.
 */
internal object ColumnTypeDouble : ColumnType()
