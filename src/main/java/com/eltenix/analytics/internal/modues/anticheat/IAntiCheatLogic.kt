/*
 * Contract for verifying a parsed Receipt, with the result delivered through a callback instead of
 * a return value.
 */
package com.eltenix.analytics.internal.modues.anticheat

import com.eltenix.analytics.external.anticheat.DTDVerifyResponse

internal interface IAntiCheatLogic {
    fun verifyPaymentWithCompletion(
        receipt: Receipt,
        completionHandler: (DTDVerifyResponse) -> Unit
    )
}
