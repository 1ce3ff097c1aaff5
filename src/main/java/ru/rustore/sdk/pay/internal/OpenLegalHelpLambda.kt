/*
 * A click callback that opens a fixed legal help page through the consent flow router, reached
 * from the fragment.
 */
package ru.rustore.sdk.pay.internal

class OpenLegalHelpLambda(
    private val fragment: CouponBonusesFragment,
) : () -> Unit {
    override fun invoke(): Unit = run {
        fragment.paymentExtras.value.viewModels.consentFlowViewModel.value.router.openUrl("https://www.shop.example/help/legal/concent")
    }
}
