/*
 * Function object that forwards any thrown error to the handler's purchase-error method.
 */
package ru.rustore.sdk.pay.internal

internal class ProductPurchaseErrorHandler(
    private val handler: ProductPurchaseHandler,
) : (Throwable) -> Unit {

    override fun invoke(error: Throwable) {
        handler.handleProductPurchaseError(error)
    }
}
