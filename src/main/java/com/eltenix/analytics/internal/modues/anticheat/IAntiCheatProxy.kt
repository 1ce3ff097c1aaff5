/*
 * Contract for the entry point that takes the raw receipt, signature and key strings. initialize
 * must supply the logic before verification calls can reach it.
 */
package com.eltenix.analytics.internal.modues.anticheat

import com.eltenix.analytics.external.anticheat.DTDVerifyResponse

internal interface IAntiCheatProxy {
    fun initialize(antiCheatLogic: IAntiCheatLogic)
    fun verifyPaymentWithCompletion(
        receipt: String,
        signature: String,
        publicKey: String,
        completionHandler: (DTDVerifyResponse) -> Unit
    )
}
