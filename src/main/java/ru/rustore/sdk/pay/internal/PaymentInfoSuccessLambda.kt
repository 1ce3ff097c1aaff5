/*
 * Bridges a String callback into a reactive Single by completing the given emitter successfully
 * with the received payment info.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.reactive.single.SingleEmitter

internal class PaymentInfoSuccessLambda(
    private val emitter: SingleEmitter<String>,
) : (String) -> Unit {
    override fun invoke(paymentInfo: String): Unit = run {
        emitter.success(paymentInfo)
    }
}
