/*
 * Constant names for the messagingCategory table, the only entry object here without an `_id`
 * constant.
 */
package com.eltenix.analytics.internal.storage.sqlite

internal object MessagingCategoryEntry {
    const val tableName = "messagingCategory"
    const val identifier = "identifier"
    const val buttons = "buttons"
}
