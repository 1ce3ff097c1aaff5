/*
 * Constant names for the peopleCards table: the `_id`, userId, json, changedKeys, cleared and
 * updated columns.
 */
package com.eltenix.analytics.internal.storage.sqlite

internal object PeopleCardEntry {
    const val tableName = "peopleCards"
    const val id = "_id"
    const val userId = "userId"
    const val json = "json"
    const val changedKeys = "changedKeys"
    const val cleared = "cleared"
    const val updated = "updated"
}
