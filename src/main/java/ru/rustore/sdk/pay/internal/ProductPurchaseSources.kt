/*
 * Holds the pieces a purchase fetch is built from. A request reads the API's cache or asks the
 * backend, and a cache mapper writes each answer into a map. A saver keeps the last answer in a
 * network source, and two mappers turn the DTO into the public ProductPurchase and any error into
 * RuStorePaymentException. The three sources are volatile holders, so a value written on one
 * thread is seen by reads on any other.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.AmountLabel
import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.OrderId
import ru.rustore.sdk.pay.model.Price
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductPurchaseParams
import ru.rustore.sdk.pay.model.ProductPurchaseStatus
import ru.rustore.sdk.pay.model.ProductType
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.PurchaseType
import ru.rustore.sdk.pay.model.Quantity
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.pay.model.SubscriptionPurchaseStatus
import ru.rustore.sdk.pay.model.Title
import ru.rustore.sdk.pay.model.Url
import ru.rustore.sdk.reactive.single.Single

// The parts of ProductPurchaseRepository: the pay backend's answer and where it is kept.

/** A purchase as the pay backend describes it; [product] has subscription tariffs only for a subscription. */
internal data class ProductPurchaseDto(
    val orderId: String?,
    val productId: String,
    val purchaseId: String,
    val invoiceId: String,
    val purchaseType: PurchaseType,
    val productType: ProductType,
    val product: ProductInfoDto,
    val amountLabel: String,
    val status: String,
    val quantity: Int,
    val originalPrice: Int,
    val totalPrice: Int,
    val sandbox: Boolean,
    val paymentFlow: PaymentFlow,
    val branding: PurchaseBranding,
)

/** value: the pay sheet is white-labelled, so the RuStore logo is hidden. */
internal data class PurchaseBranding(val value: Boolean)

/**
 * Pairs the API with the last answer that ProductPurchaseSaver stores here.
 */
internal class ProductPurchaseNetworkSource(val api: PayApi) {
    /** The last purchase the backend gave. */
    @Volatile
    var productPurchase: ProductPurchaseDto? = null
}

/**
 * Holds a mapped purchase. Volatile, so a write from a worker thread is visible to the main
 * thread.
 */
internal class CachedProductPurchaseSource {
    @Volatile
    var productPurchase: ProductPurchase? = null
}

/**
 * Holds the branding flag. PurchaseWithEripViewModel treats null here as false.
 */
internal class PurchaseBrandingSource {
    @Volatile
    var purchaseBranding: PurchaseBranding? = null
}

/** Asks the backend, or takes the purchase from its cache unless [forceRefresh] is set. */
internal class ProductPurchaseRequest(
    private val api: PayApi,
    private val parameters: ProductPurchaseParams,
    private val purchaseType: PurchaseType,
    private val forceRefresh: Boolean,
) : () -> ProductPurchaseDto {
    /**
     * A cached entry wins unless forceRefresh is set: takeUnless turns it into null, so the elvis
     * falls through to the backend. A missing entry also goes to the backend. For example,
     * forceRefresh=false with an entry for the id returns that entry without a request.
     */
    override fun invoke(): ProductPurchaseDto =
        api.cacheStore[parameters.purchaseId].takeUnless { forceRefresh }
            ?: api.getProductPurchase(parameters.purchaseId, purchaseType)
}

internal class ProductPurchaseCacheMapper(
    private val cacheStore: MutableMap<PurchaseId, ProductPurchaseDto>,
) : (ProductPurchaseDto) -> Single<ProductPurchaseDto> {
    /**
     * Single.from runs the write at each subscription, not when invoke is called. The key wraps
     * the DTO's string id in PurchaseId, the same key type ProductPurchaseRequest looks up;
     * data-class equality makes the keys match.
     */
    override fun invoke(dto: ProductPurchaseDto): Single<ProductPurchaseDto> = Single.from {
        cacheStore[PurchaseId(dto.purchaseId)] = dto
        dto
    }
}

internal class ProductPurchaseSaver(
    private val networkDataSource: ProductPurchaseNetworkSource,
) : (ProductPurchaseDto) -> ProductPurchaseDto {
    override fun invoke(dto: ProductPurchaseDto): ProductPurchaseDto {
        // Overwrites the previous answer, so only the latest is kept.
        networkDataSource.productPurchase = dto
        return dto
    }
}

internal class ProductPurchaseMapper {
    fun map(dto: ProductPurchaseDto): ProductPurchase {
        val icon = Url(dto.product.imageUrl)
        val title = Title(dto.product.title)
        val tariffs = dto.product.subscriptionTariffs
        // A null tariff list marks a product, while any list, even an empty one, marks a
        // subscription. The status string is parsed against the matching enum, and valueOf throws
        // IllegalArgumentException for a name that enum lacks; for example, PAID with tariffs
        // present fails.
        val info = if (tariffs == null) {
            PurchaseInfo.ProductInfo(
                icon, title, AmountLabel(dto.amountLabel), ProductPurchaseStatus.valueOf(dto.status),
                Quantity(dto.quantity), Price(dto.originalPrice), Price(dto.totalPrice),
            )
        } else {
            // ArrayList(tariffs) gives the info its own copy of the tariff list.
            PurchaseInfo.SubscriptionInfo(
                icon, title, AmountLabel(dto.amountLabel), SubscriptionPurchaseStatus.valueOf(dto.status),
                Quantity(dto.quantity), Price(dto.originalPrice), Price(dto.totalPrice), ArrayList(tariffs),
            )
        }
        // A null orderId stays null rather than being wrapped in OrderId.
        return ProductPurchase(
            orderId = dto.orderId?.let(::OrderId),
            productId = ProductId(dto.productId),
            purchaseId = PurchaseId(dto.purchaseId),
            invoiceId = InvoiceId(dto.invoiceId),
            purchaseType = dto.purchaseType,
            productType = dto.productType,
            purchaseInfo = info,
            sandbox = dto.sandbox,
            paymentFlow = dto.paymentFlow,
        )
    }
}

internal class ProductPurchaseErrorMapper {
    /**
     * A RuStorePaymentException passes through unchanged. Any other error is wrapped, keeping its
     * message and itself as the cause.
     */
    fun map(error: Throwable): Throwable =
        error as? RuStorePaymentException ?: RuStorePaymentException(error.message, error)
}
