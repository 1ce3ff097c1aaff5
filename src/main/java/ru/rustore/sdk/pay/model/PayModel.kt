package ru.rustore.sdk.pay.model

import java.io.Serializable

// The pay SDK's public value types. Each is Serializable, so a purchase can travel in a Bundle.

data class Url(val value: String) : Serializable

/**
 * Wrapping ids in their own types keeps them from being swapped.
 */
data class PurchaseId(val value: String) : Serializable

data class InvoiceId(val value: String) : Serializable

data class OrderId(val value: String) : Serializable

data class ProductId(val value: String) : Serializable

data class Title(val value: String) : Serializable

data class AmountLabel(val value: String) : Serializable

data class Quantity(val value: Int) : Serializable

/** Цена в минимальных единицах валюты (копейках). */
data class Price(val value: Int) : Serializable

enum class ProductType { NON_CONSUMABLE_PRODUCT, CONSUMABLE_PRODUCT, SUBSCRIPTION }

enum class PurchaseType { ONE_STEP, TWO_STEP }

/**
 * The mapper parses these with valueOf, so renaming a constant breaks parsing of that status.
 */
enum class ProductPurchaseStatus { INVOICE_CREATED, PAID, CONFIRMED, CANCELLED }

enum class SubscriptionPurchaseStatus { INVOICE_CREATED, ACTIVE, CLOSED }

/** Что запросить у сервера платежей. */
data class ProductPurchaseParams(val purchaseId: PurchaseId) : Serializable

/**
 * Open, so it can be subclassed; cause defaults to null.
 */
open class RuStorePaymentException(message: String?, cause: Throwable? = null) : RuntimeException(message, cause)
