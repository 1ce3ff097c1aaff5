/*
 * Turns nullable bonus data into a BonusesState by matching its state string without regard to
 * case, and maps the lock reason for the two locked states, reporting any unrecognised reason
 * through the logger.
 */
package ru.rustore.sdk.pay.internal

internal class BonusesStateMapper(private val logger: ErrorLogger) {

    fun toBonusState(bonusesData: BonusesData?): BonusesState {
        return when (bonusesData) {
            null -> BonusesState.Empty

            else -> {
                val total = bonusesData.total
                val locked = bonusesData.locked
                val available = bonusesData.available

                // Null data or any unmatched state, e.g. "refund", yields Empty; only Accrual
                // carries accrued, while the other states carry locked.
                when (bonusesData.state.uppercase()) {
                    "ACCRUAL" -> BonusesState.Accrual(total, bonusesData.accrued, available)
                    "ACCRUAL_LOCKED" -> BonusesState.AccrualLocked(
                        total, locked, available, toLockReason(bonusesData)
                    )

                    "WITHDRAWAL" -> BonusesState.Withdrawal(total, locked, available)
                    "WITHDRAWAL_LOCKED" -> BonusesState.WithdrawalLocked(
                        total, locked, available, toLockReason(bonusesData)
                    )

                    else -> BonusesState.Empty
                }
            }
        }
    }

    fun toLockReason(bonusesData: BonusesData): LockReason {
        return when (bonusesData.lockReason?.uppercase()) {
            "DISABLED" -> LockReason.DISABLED
            "MIN_PRICE" -> LockReason.MIN_PRICE
            "MAX_DISCOUNT" -> LockReason.MAX_DISCOUNT
            "NO_BONUSES" -> LockReason.NO_BONUSES
            "SUBSCRIPTION" -> LockReason.SUBSCRIPTION
            else -> {
                // A null or unknown reason also lands here: it is reported, then DISABLED is
                // returned so mapping never fails.
                logger.report(
                    IllegalStateException("Unknown bonuses lockReason \"${bonusesData.lockReason}\" for state: ${bonusesData.state}")
                )
                LockReason.DISABLED
            }
        }
    }
}
