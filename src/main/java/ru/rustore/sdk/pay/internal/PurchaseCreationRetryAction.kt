/*
 * Retries by calling retry on the fragment's payment extras factory.
 */
package ru.rustore.sdk.pay.internal

internal class PurchaseCreationRetryAction(
    private val fragment: CouponBonusesFragment
) : () -> Unit {

    override fun invoke() {
        fragment.paymentExtrasFactory.value.retry()
    }
}
