/*
 * Records and checks, per order id, whether an auto payment or a real-currency payment has been
 * marked.
 */
package com.eltenix.analytics.internal.services.purchases

internal interface IPurchasesService {

    fun isAutoPaymentMarked(orderId: String): Boolean

    fun isCurrencyPaymentMarked(orderId: String): Boolean

    fun markAutoPayment(orderId: String)

    fun markCurrencyPayment(orderId: String)
}
