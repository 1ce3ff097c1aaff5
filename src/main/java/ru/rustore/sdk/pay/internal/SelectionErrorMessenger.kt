/*
 * Shows a snackbar on the fragment's view for each selection error type, covering selecting,
 * unselecting and locked attempts for both coupons and bonuses. Each branch reads the fragment's
 * view first, so when the view is null, such as before it is created or after it is destroyed, the
 * error is dropped without any message. The message text comes from a string resource specific to
 * the error type.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.R

internal class SelectionErrorMessenger(
    private val fragment: CouponBonusesFragment,
) : (SelectionError) -> Unit {
    override fun invoke(error: SelectionError) {
        when (error) {
            is CouponSelectionError -> fragment.view?.let {
                val message =
                    fragment.getString(R.string.sdk_pay_coupon_selection_error)
                ViewUtils.showErrorSnackbar(it, message)
            }

            is CouponUnselectError -> fragment.view?.let {
                val message =
                    fragment.getString(R.string.sdk_pay_coupon_unselect_error)
                ViewUtils.showErrorSnackbar(it, message)
            }

            is CouponSelectLockedError -> fragment.view?.let {
                // Locked attempts use separate locked_message strings, unlike the selection and
                // unselect error strings above.
                val message = fragment.getString(R.string.sdk_pay_coupon_select_locked_message)
                ViewUtils.showErrorSnackbar(it, message)
            }

            is CouponUnselectLockedError -> fragment.view?.let {
                val message = fragment.getString(R.string.sdk_pay_coupon_unselect_locked_message)
                ViewUtils.showErrorSnackbar(it, message)
            }

            is BonusesSelectionError -> fragment.view?.let {
                // Bonus branches mirror the coupon ones, with bonus-specific string resources.
                val message =
                    fragment.getString(R.string.sdk_pay_bonuses_selection_error)
                ViewUtils.showErrorSnackbar(it, message)
            }

            is BonusesUnselectError -> fragment.view?.let {
                val message =
                    fragment.getString(R.string.sdk_pay_bonuses_unselect_error)
                ViewUtils.showErrorSnackbar(it, message)
            }

            is BonusesSelectLockedError -> fragment.view?.let {
                val message = fragment.getString(R.string.sdk_pay_bonuses_select_locked_message)
                ViewUtils.showErrorSnackbar(it, message)
            }

            is BonusesUnselectLockedError -> fragment.view?.let {
                val message = fragment.getString(R.string.sdk_pay_bonuses_unselect_locked_message)
                ViewUtils.showErrorSnackbar(it, message)
            }
        }
    }
}
