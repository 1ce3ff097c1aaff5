/*
 * Callbacks the app implements to follow one purchase: its start with an invoice, then completion,
 * failure, cancellation or an unknown outcome, each keyed by the purchase id.
 */
package ru.rustore.sdk.pay.callback

import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.PurchaseId

/**
 * События покупки; реализует приложение.
 */
interface PurchaseEventListener {
    fun onPurchaseStarted(invoiceId: InvoiceId, purchaseId: PurchaseId)

    fun onPurchaseCompleted(invoiceId: InvoiceId, purchaseId: PurchaseId)

    /**
     * This overload reports a completion without an invoice id.
     */
    fun onPurchaseCompleted(purchaseId: PurchaseId)

    fun onPurchaseFailure(cause: Throwable, purchaseId: PurchaseId)

    fun onPurchaseCancelled(purchaseId: PurchaseId)

    fun onPurchaseUnknown(purchaseId: PurchaseId)
}
