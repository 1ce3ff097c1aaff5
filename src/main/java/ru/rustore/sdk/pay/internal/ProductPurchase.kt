/*
 * Immutable record of one product purchase: its identifiers, purchase and product types, purchase
 * info, sandbox flag and payment flow.
 */
package ru.rustore.sdk.pay.internal

import java.io.Serializable
import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.OrderId
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductType
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.PurchaseType

/**
 * Only orderId may be null; as Serializable, every property type must also serialize, or writing
 * fails at runtime.
 */
internal data class ProductPurchase(
    val orderId: OrderId?,
    val productId: ProductId,
    val purchaseId: PurchaseId,
    val invoiceId: InvoiceId,
    val purchaseType: PurchaseType,
    val productType: ProductType,
    val purchaseInfo: PurchaseInfo,
    val sandbox: Boolean,
    val paymentFlow: PaymentFlow,
) : Serializable
