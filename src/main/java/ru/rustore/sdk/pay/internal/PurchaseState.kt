/*
 * Purchase states: Empty, application subclasses, or a product purchase with user data.
 */
package ru.rustore.sdk.pay.internal

internal sealed interface PurchaseState {
    object Empty : PurchaseState

    sealed class Application : PurchaseState {
        /**
         * Must be set before any read, or reading throws.
         */
        lateinit var purchase: Purchase
    }

    data class Product(
        val purchase: ProductPurchase,
        val user: User?,
        val whiteLabelEnabled: Boolean,
    ) : PurchaseState
}
