/*
 * Adapts the view model's handleProductPurchaseError into a plain Throwable callback.
 */
package ru.rustore.sdk.pay.internal

internal class ProductPurchaseErrorFunction(
    private val viewModel: CouponBonusesViewModel
) : (Throwable) -> Unit {

    override fun invoke(throwable: Throwable) {
        viewModel.handleProductPurchaseError(throwable)
    }
}
