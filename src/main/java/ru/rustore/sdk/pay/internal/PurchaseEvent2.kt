package ru.rustore.sdk.pay.internal

internal sealed interface PurchaseEvent2 {
    object Empty : PurchaseEvent2

    /**
     * The purchase must be assigned before it is read, or access throws.
     */
    sealed class PurchaseEventBase : PurchaseEvent2 {
        lateinit var purchase: Purchase
    }

    data class Product(
        val purchase: ProductPurchase,
        val user: User?,
        val whiteLabelEnabled: Boolean,
    ) : PurchaseEvent2
}
