/*
 * Supplies a PurchaseDetailsViewModel bound to one purchase id; the requested class is ignored and
 * the cast is unchecked.
 */
package ru.rustore.sdk.pay.internal

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ru.rustore.sdk.pay.model.PurchaseId

internal class PurchaseDetailsViewModelFactory(
    private val purchaseId: PurchaseId,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return PurchaseDetailsViewModel(purchaseId) as T
    }
}
