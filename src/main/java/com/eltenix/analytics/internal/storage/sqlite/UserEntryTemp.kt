/*
 * Declares only a table name, with no column constants of its own.
 */
package com.eltenix.analytics.internal.storage.sqlite

internal object UserEntryTemp {
    const val tableName = "usersTemp"
}
