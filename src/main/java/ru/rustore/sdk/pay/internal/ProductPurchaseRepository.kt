/*
 * Fetches a product purchase as a Single chain subscribed on the IO dispatcher. The request is
 * resolved through the network source's cache store and then saved. Branding from the DTO is
 * stored, the DTO is mapped to a domain ProductPurchase and kept in the cached source, and
 * failures are translated by the error mapper.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.ProductPurchaseParams
import ru.rustore.sdk.pay.model.PurchaseType
import ru.rustore.sdk.reactive.core.Dispatchers
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.doOnSuccess
import ru.rustore.sdk.reactive.single.flatMap
import ru.rustore.sdk.reactive.single.mapError
import ru.rustore.sdk.reactive.single.map
import ru.rustore.sdk.reactive.single.subscribeOn

internal class ProductPurchaseRepository(
    private val networkDataSource: ProductPurchaseNetworkSource,
    private val cachedDataSource: CachedProductPurchaseSource,
    private val purchaseBrandingDataSource: PurchaseBrandingSource,
    private val productPurchaseMapper: ProductPurchaseMapper,
    private val productPurchaseErrorMapper: ProductPurchaseErrorMapper,
) {

    /**
     * The order matters: branding is stored from the raw DTO before mapping, the cached source is
     * set only after mapping succeeds, and mapError comes last so that errors from every earlier
     * step, including the mappers, are translated.
     */
    fun fetchProductPurchase(
        params: ProductPurchaseParams,
        purchaseType: PurchaseType,
        forceRefresh: Boolean,
    ) = Single
        .from(
            ProductPurchaseRequest(
                api = networkDataSource.api,
                parameters = params,
                purchaseType = purchaseType,
                forceRefresh = forceRefresh,
            )
        )
        .subscribeOn(Dispatchers.io)
        .flatMap(ProductPurchaseCacheMapper(cacheStore = networkDataSource.api.cacheStore))
        .map(ProductPurchaseSaver(networkDataSource))
        .doOnSuccess { dto ->
            purchaseBrandingDataSource.purchaseBranding = PurchaseBranding(dto.branding.value)
        }
        .map { dto -> productPurchaseMapper.map(dto) }
        .doOnSuccess { productPurchase -> cachedDataSource.productPurchase = productPurchase }
        .mapError { error -> productPurchaseErrorMapper.map(error) }
}
