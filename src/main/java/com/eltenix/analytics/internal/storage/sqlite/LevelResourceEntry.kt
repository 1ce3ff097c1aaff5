/*
 * Constant names for the levelResource table and its five columns. The type, name and amount names
 * match those in CurrencyAccrualResourcesEntry.
 */
package com.eltenix.analytics.internal.storage.sqlite

internal object LevelResourceEntry {
    const val tableName = "levelResource"
    const val id = "_id"
    const val userId = "userId"
    const val type = "type"
    const val name = "name"
    const val amount = "amount"
}
