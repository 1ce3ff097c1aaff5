/*
 * Models the purchase details shown to the user as a sealed, Serializable hierarchy with two
 * cases: one-off products and subscriptions. Both share the display fields and differ in their
 * status type. Because the interface is sealed, a when over it, such as the ERIP fragment's
 * subtitle choice, needs no else branch.
 */
package ru.rustore.sdk.pay.internal

import java.io.Serializable
import ru.rustore.sdk.pay.model.AmountLabel
import ru.rustore.sdk.pay.model.Price
import ru.rustore.sdk.pay.model.ProductPurchaseStatus
import ru.rustore.sdk.pay.model.Quantity
import ru.rustore.sdk.pay.model.SubscriptionPurchaseStatus
import ru.rustore.sdk.pay.model.Title
import ru.rustore.sdk.pay.model.Url

internal sealed interface PurchaseInfo : Serializable {

    val icon: Url
    val title: Title
    val amountLabel: AmountLabel
    val quantity: Quantity
    val originalPrice: Price
    val totalPrice: Price

    data class ProductInfo(
        override val icon: Url,
        override val title: Title,
        override val amountLabel: AmountLabel,
        val status: ProductPurchaseStatus,
        override val quantity: Quantity,
        override val originalPrice: Price,
        override val totalPrice: Price,
    ) : PurchaseInfo

    /**
     * Adds the tariff list, typed as ArrayList<*> so the field is a concrete Serializable
     * collection while its element type is left open.
     */
    data class SubscriptionInfo(
        override val icon: Url,
        override val title: Title,
        override val amountLabel: AmountLabel,
        val status: SubscriptionPurchaseStatus,
        override val quantity: Quantity,
        override val originalPrice: Price,
        override val totalPrice: Price,
        val subscriptionTariffs: ArrayList<*>,
    ) : PurchaseInfo
}
