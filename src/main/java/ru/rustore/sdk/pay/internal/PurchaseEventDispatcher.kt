/*
 * Routes each purchase event to the matching PurchaseEventListener callback. The listener is a
 * var, so it can be swapped and later events go to the new one. Completed is the only event with
 * two listener overloads, chosen by whether an invoice id is present.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.callback.PurchaseEventListener

internal class PurchaseEventDispatcher(
    var listener: PurchaseEventListener,
) : (PurchaseEvent) -> Unit {
    override fun invoke(purchaseEvent: PurchaseEvent): Unit = run {
        when (purchaseEvent) {
            is PurchaseEvent.Completed -> {
                // When an invoice id is present, the two-argument overload is used, and return@run
                // skips the id-only call below. Without the return, both callbacks would fire.
                purchaseEvent.invoiceId?.also {
                    listener.onPurchaseCompleted(
                        it,
                        purchaseEvent.purchaseId
                    )
                    return@run
                }
                listener.onPurchaseCompleted(purchaseEvent.purchaseId)
            }

            is PurchaseEvent.Started -> {
                listener.onPurchaseStarted(
                    purchaseEvent.invoiceId,
                    purchaseEvent.purchaseId
                )
            }

            is PurchaseEvent.Failed -> {
                listener.onPurchaseFailure(
                    purchaseEvent.cause,
                    purchaseEvent.purchaseId
                )
            }

            is PurchaseEvent.Cancelled -> {
                listener.onPurchaseCancelled(purchaseEvent.purchaseId)
            }

            is PurchaseEvent.Unknown -> {
                listener.onPurchaseUnknown(purchaseEvent.purchaseId)
            }
        }
    }
}
