/*
 * Verifies a purchase receipt through the anti-cheat service taken from the services factory, and
 * passes the resulting response to the caller's callback.
 */
package com.eltenix.analytics.internal.modues.anticheat

import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.services.IAntiCheatService

internal class AntiCheatLogic(serviceFactory: IServicesFactory) : IAntiCheatLogic {

    private var antiCheatService: IAntiCheatService = serviceFactory.antiCheatService

    override fun verifyPaymentWithCompletion(
        receipt: Receipt,
        completionHandler: (DTDVerifyResponse) -> Unit
    ) {
        // The service call runs to completion first. The handler is then invoked once, on the
        // calling thread, with that result.
        val status = antiCheatService.receiveReceiptStatus(receipt)
        completionHandler(status)
    }
}
