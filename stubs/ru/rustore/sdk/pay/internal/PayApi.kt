// Stand-in for the RuStore pay backend and the store app's signed-in user, which are not rebuilt
// here: it answers a purchase fetch from the purchases put into it on this machine, and knows no
// user until one is set.
package ru.rustore.sdk.pay.internal

import java.util.concurrent.ConcurrentHashMap
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.PurchaseType
import ru.rustore.sdk.pay.model.RuStorePaymentException

internal object PayApi {
    /** The purchases the backend knows, by id. */
    val purchases = ConcurrentHashMap<PurchaseId, ProductPurchaseDto>()

    /** The purchases already fetched. */
    val cacheStore: MutableMap<PurchaseId, ProductPurchaseDto> = ConcurrentHashMap()

    @Volatile
    var user: User? = null

    fun getProductPurchase(purchaseId: PurchaseId, purchaseType: PurchaseType): ProductPurchaseDto =
        purchases[purchaseId]?.takeIf { it.purchaseType == purchaseType }
            ?: throw RuStorePaymentException("purchase not found: ${purchaseId.value}")
}
