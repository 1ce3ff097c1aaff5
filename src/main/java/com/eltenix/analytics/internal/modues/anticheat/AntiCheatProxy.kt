/*
 * Guards the payment-verification entry point. Each call is posted to the anti-cheat queue, where
 * it first checks that a logic object has been attached, then validates the three strings, then
 * forwards a Receipt to that logic. The caller's handler gets ReceiptInternalError before
 * initialize, ReceiptNotValid when any argument fails validation, and otherwise whatever the logic
 * reports.
 */
package com.eltenix.analytics.internal.modues.anticheat

import com.eltenix.analytics.external.anticheat.DTDReceiptStatus
import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.Validator

internal class AntiCheatProxy : IAntiCheatProxy {

    private val method = "AntiCheat"
    private val receiptArg = "The receipt name argument value"
    private val signatureArg = "The signature name argument value"
    private val publicKeyArg = "The publicKey name argument value"

    /**
     * Null until initialize attaches the logic. Calls that run before then are answered with
     * ReceiptInternalError rather than held for later.
     */
    private var antiCheatLogic: IAntiCheatLogic? = null

    override fun initialize(antiCheatLogic: IAntiCheatLogic) {
        this.antiCheatLogic = antiCheatLogic
    }

    override fun verifyPaymentWithCompletion(
        receipt: String,
        signature: String,
        publicKey: String,
        completionHandler: (DTDVerifyResponse) -> Unit
    ) {
        QueueManager.runAntiCheatQueue {
            if (antiCheatLogic == null) {
                Logger.error("In the verifyPayment method an error has occurred: The SDK is not initialized yet!")
                completionHandler(
                    DTDVerifyResponse(
                        DTDReceiptStatus.ReceiptInternalError, null
                    )
                )
                return@runAntiCheatQueue
            }

            // Each validator is evaluated on its own before the results are combined, so every
            // argument is checked even after one fails. The strings above name each argument for
            // Validator.
            val receiptValid = Validator.notNullOrEmpty(method, receiptArg, receipt)
            val signatureValid = Validator.notNullOrEmpty(method, signatureArg, signature)
            val publicKeyValid = Validator.notNullOrEmpty(method, publicKeyArg, publicKey)
            // If Validator rejects any one of the three, the logic is skipped. For example, a
            // non-empty receipt with an empty signature is answered with ReceiptNotValid.
            if (receiptValid && signatureValid && publicKeyValid) {
                val receiptData = Receipt(receipt, signature, publicKey)
                antiCheatLogic?.verifyPaymentWithCompletion(receiptData, completionHandler)
            } else {
                completionHandler(DTDVerifyResponse(DTDReceiptStatus.ReceiptNotValid, null))
            }


        }
    }
}
