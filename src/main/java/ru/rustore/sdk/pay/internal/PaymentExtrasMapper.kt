/*
 * Wraps payment extras with the fixed purchase into product content data, hiding the price view
 * when the shared status holder reports Processing or Failed at mapping time.
 */
package ru.rustore.sdk.pay.internal

internal class PaymentExtrasMapper(
    private val viewModel: PaymentExtrasFactory,
    private val purchase: ProductPurchase,
) : (PaymentExtras) -> PaymentExtrasFactory.ContentStateProductData {

    override fun invoke(paymentExtras: PaymentExtras) = PaymentExtrasFactory.ContentStateProductData(
        paymentExtras = paymentExtras,
        productPurchase = purchase,
        isProductPriceViewHidden = with(viewModel.holder.viewModelLazy.value.viewModel) {
            statusHolder.status.get() is PaymentStatus.Processing
                    || statusHolder.status.get() is PaymentStatus.Failed
        },
    )
}
