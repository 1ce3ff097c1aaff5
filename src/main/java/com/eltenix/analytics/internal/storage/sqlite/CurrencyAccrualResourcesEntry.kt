/*
 * Constant names for the currencyAccrualResources table and its seven columns. As `const val`s,
 * they are inlined into every caller at compile time.
 */
package com.eltenix.analytics.internal.storage.sqlite

internal object CurrencyAccrualResourcesEntry {
    const val tableName = "currencyAccrualResources"
    const val id = "_id"
    const val userId = "userId"
    const val type = "type"
    const val name = "name"
    const val amount = "amount"
    const val source = "source"
    const val timestamp = "timestamp"
}
