/*
 * Starts a card payment for a purchase. It marks the purchase active, announces the start when an
 * invoice is known, and builds a create-payment request chain. The Single it returns performs the
 * request with fixed redirect URLs and the current theme, then maps the response in stages into a
 * PaymentResult.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.Url
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.flatMap
import ru.rustore.sdk.reactive.single.map

internal class PaymentStarter(
    val activePurchaseStateRepository: ActivePurchaseStateRepository,
    val failureUrlRepository: FailureUrlRepository,
    val logger: ErrorLogger,
    val paymentRepository: PaymentRepository,
    val purchaseEventRepository: PurchaseEventRepository,
    val sdkThemeRepository: SdkThemeRepository,
    val successUrlRepository: SuccessUrlRepository,
) {
    fun startPayment(
        purchaseId: PurchaseId,
        invoiceId: InvoiceId?,
    ): Single<PaymentResult> {
        // The active state is set before any request is built, so it is already active even if the
        // Single is never subscribed or later fails.
        activePurchaseStateRepository.state = ActivePurchaseState.Active
        // A Started event needs an invoice id, so purchases without one start silently.
        if (invoiceId != null) {
            purchaseEventRepository.holder.flow.emit(
                PurchaseEvent.Started(
                    purchaseId,
                    invoiceId,
                )
            )
        }
        val successUrl = Url("https://api-m.shop.example/payment/redirect/success")
        val failureUrl = Url("https://api-m.shop.example/payment/redirect/fail")
        val sdkTheme = sdkThemeRepository.currentTheme()
        val api = paymentRepository.api
        // The payment method is always "CARD". The pipeline order is: create, follow up using the
        // client api, map the response, map the purchase, then wrap the result together with this
        // starter for access to its repositories.
        return api.client.createPayment(
            successUrl = successUrl,
            failUrl = failureUrl,
            theme = sdkTheme,
            paymentMethod = "CARD",
            purchaseId = purchaseId,
        )
            .flatMap(CreatePaymentFlatMapper(api.client.api))
            .map(PaymentResponseMapper(api))
            .map(PurchaseMapper(paymentRepository.mapper))
            .map(PaymentStartResultMapper(purchaseId, this))
    }
}
