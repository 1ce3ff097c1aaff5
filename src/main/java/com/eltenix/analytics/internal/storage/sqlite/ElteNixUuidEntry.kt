/*
 * Constant names for the elteNixUuid table and its two columns.
 */
package com.eltenix.analytics.internal.storage.sqlite

internal object ElteNixUuidEntry {
    const val tableName = "elteNixUuid"
    const val id = "_id"
    const val uuid = "uuid"
}
