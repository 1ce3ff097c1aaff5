/*
 * Value types for a purchase's events, one subtype per outcome, each carrying the purchase id.
 * Only a start always carries an invoice id.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.PurchaseId

/**
 * A purchase's public events, delivered to the app's listener by [PurchaseEventDispatcher].
 */
internal sealed interface PurchaseEvent {
    data class Started(val purchaseId: PurchaseId, val invoiceId: InvoiceId) : PurchaseEvent

    /**
     * invoiceId is nullable, so a completion can be reported with or without one.
     */
    data class Completed(val invoiceId: InvoiceId?, val purchaseId: PurchaseId) : PurchaseEvent

    data class Failed(val purchaseId: PurchaseId, val cause: Throwable) : PurchaseEvent

    data class Cancelled(val purchaseId: PurchaseId) : PurchaseEvent

    data class Unknown(val purchaseId: PurchaseId) : PurchaseEvent
}
