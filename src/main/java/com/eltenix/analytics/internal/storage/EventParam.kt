package com.eltenix.analytics.internal.storage

import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * A column name with its value, for a row to write or a WHERE condition.
 */
internal data class EventParam(val name: String, val value: SqlValue)
