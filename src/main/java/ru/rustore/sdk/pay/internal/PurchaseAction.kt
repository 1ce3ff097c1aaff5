/*
 * Closed set of purchase actions: Empty, or product, application or subscription-update purchases
 * with an optional URL; product actions add user and white-label flag.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.Url

internal sealed interface PurchaseAction {
    object Empty : PurchaseAction

    data class Product(
        val url: Url?,
        val purchase: ProductPurchase,
        val user: User?,
        val whiteLabelEnabled: Boolean,
    ) : PurchaseAction

    data class Application(
        val url: Url?,
        val purchase: Purchase,
    ) : PurchaseAction

    data class UpdateSubscription(
        val url: Url?,
        val purchase: ProductPurchase,
    ) : PurchaseAction
}
