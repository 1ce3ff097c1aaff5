/*
 * Constant names for the paymentMarks table, with the same column set as AutoPurchasesMarkEntry.
 */
package com.eltenix.analytics.internal.storage.sqlite

internal object PaymentMarkEntry {
    const val tableName = "paymentMarks"
    const val id = "_id"
    const val projectId = "projectId"
    const val orderId = "orderId"
}
