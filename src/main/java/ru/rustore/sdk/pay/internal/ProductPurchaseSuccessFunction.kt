/*
 * Handles a successful product purchase result. A non-PSP flow, or a PSP flow whose consent is
 * already requested, goes on through the view model with its extras and retry flag. Only a PSP
 * purchase with NOT_REQUESTED consent first builds a consent dialog and shows it through the
 * consent navigator.
 */
package ru.rustore.sdk.pay.internal

import androidx.core.os.bundleOf

internal class ProductPurchaseSuccessFunction(
    private val viewModel: PurchaseCreationViewModel
) : (PurchaseCreationViewModel.ContentStateProductData) -> Unit {

    override fun invoke(data: PurchaseCreationViewModel.ContentStateProductData) {
        if (data.productPurchase.paymentFlow != PaymentFlow.PSP ||
            data.paymentExtras.consentStatus != ConsentStatus.NOT_REQUESTED) {
            viewModel.proceedProductPurchase(data.paymentExtras, data.productPurchase, data.isRetry)
            return
        }
        // PSP purchases without a requested consent ask for it in a dialog first
        val consentNavigator = viewModel.dependencies.consentFlowViewModel.value.consentNavigator
        val consentDialog = ConsentDialogFragment().apply {
            // Passes the consent status and purchase id to the dialog under these argument keys.
            arguments = bundleOf(
                "consentStatus" to data.paymentExtras.consentStatus,
                "purchaseId" to data.productPurchase.purchaseId
            )
        }
        consentNavigator.showDialog(consentDialog, ConsentDialogListener(consentNavigator, consentDialog))
    }
}
