/*
 * Builds its own repository over fresh sources and, on construction, starts a single fetch of a
 * one-step purchase, delivered on the main thread. A success sets the state to Product with the
 * API's current user and the branding flag. An error only goes to the log, leaving the state
 * Empty. Clearing the model disposes the fetch, so a late result no longer touches the state.
 */
package ru.rustore.sdk.pay.internal

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ru.rustore.sdk.pay.model.ProductPurchaseParams
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.PurchaseType
import ru.rustore.sdk.reactive.core.Dispatchers
import ru.rustore.sdk.reactive.single.observeOn
import ru.rustore.sdk.reactive.single.subscribe
import ru.rustore.sdk.reactive.subject.MutableStateSubject
import ru.rustore.sdk.reactive.subject.Subject
import ru.rustore.sdk.reactive.subject.asSubject

/**
 * Fetches the purchase once and shows it as [PurchaseState.Product]; until then, or when the fetch
 * fails, the state stays [PurchaseState.Empty].
 */
internal class PurchaseWithEripViewModel(purchaseId: PurchaseId) : ViewModel() {
    private val api = PayApi
    private val brandingSource = PurchaseBrandingSource()
    private val repository = ProductPurchaseRepository(
        ProductPurchaseNetworkSource(api),
        CachedProductPurchaseSource(),
        brandingSource,
        ProductPurchaseMapper(),
        ProductPurchaseErrorMapper(),
    )
    /**
     * Starts as Empty, so an observer gets a value before the fetch ends.
     */
    private val mutableState = MutableStateSubject<PurchaseState>(PurchaseState.Empty)
    val state: Subject<PurchaseState> = mutableState.asSubject()

    /**
     * Runs in the initializer, so the fetch begins when the factory creates the model. Reading the
     * branding source in the success callback picks up whatever the repository stored during the
     * fetch; null there counts as no white label.
     */
    private val subscription = repository
        .fetchProductPurchase(ProductPurchaseParams(purchaseId), PurchaseType.ONE_STEP, forceRefresh = false)
        .observeOn(Dispatchers.main)
        .subscribe(onError = ErrorLogger().tracer::report) { purchase ->
            mutableState.value = PurchaseState.Product(
                purchase = purchase,
                user = api.user,
                whiteLabelEnabled = brandingSource.purchaseBranding?.value ?: false,
            )
        }

    override fun onCleared() {
        subscription.dispose()
    }
}

internal class PurchaseWithEripViewModelFactory(
    private val purchaseId: PurchaseId,
) : ViewModelProvider.Factory {
    /**
     * Ignores modelClass and always builds a PurchaseWithEripViewModel, so the unchecked cast
     * holds only when that class is requested.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return PurchaseWithEripViewModel(purchaseId) as T
    }
}
