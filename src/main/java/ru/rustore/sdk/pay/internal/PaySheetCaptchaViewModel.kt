/*
 * Backs the captcha step of the payment sheet. It takes its collaborators from the
 * RuStorePayClient service locator, exposes the mapped captcha URL as its initial state, and logs
 * a load event when it is created. When the captcha fails, it records analytics and a crash
 * report, then publishes a purchase error built from the current session's purchase to the payment
 * result handler.
 */
package ru.rustore.sdk.pay.internal

import androidx.lifecycle.ViewModel
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.pay.model.Url
import ru.rustore.sdk.reactive.subject.MutableStateSubject
import ru.rustore.sdk.reactive.subject.Subject
import ru.rustore.sdk.reactive.subject.asSubject

internal class PaySheetCaptchaViewModel(securityCheckUrl: Url) : ViewModel() {

    /**
     * Construction throws RuStorePayClientNotCreated when no service locator is present, so this
     * view model can be created only after the client is initialized.
     */
    private val serviceLocator: ServiceLocator = RuStorePayClient.serviceLocator
        ?: throw RuStorePaymentException.RuStorePayClientNotCreated("To get an instance of the RuStorePayClient, you must first initialize it")

    private val paymentResultHandler = serviceLocator.paymentResultHandler.value
    private val paySheetFragmentContinuation = serviceLocator.paySheetFragmentContinuation.value
    private val logger = serviceLocator.crashReporter.value
    private val analyticsTracker = serviceLocator.analyticsTracker.value
    private val captchaAnalyticsTracker = serviceLocator.captchaAnalytics.value

    val state: Subject<CaptchaState> =
        MutableStateSubject(CaptchaState(serviceLocator.captchaUrlMapper.value.map(securityCheckUrl))).asSubject()

    init {
        captchaAnalyticsTracker.track(
            event = "paySheetCaptcha.loaded",
            params = captchaAnalyticsTracker.getParams(),
        )
    }

    fun reportCaptchaError(exception: RuStorePaymentException) {
        // A null message becomes an empty string, so the result event always carries an
        // error_message entry.
        val errorMessage = exception.message.orEmpty()

        captchaAnalyticsTracker.track(
            event = "paySheetCaptcha.result",
            params = buildMap {
                putAll(captchaAnalyticsTracker.getParams())
                put("captcha_result", "0")
                put("error_message", errorMessage)
            },
        )
        logger.reportFailedCaptcha(exception)

        // The session purchase may be null; in that case every identifying field of the error is
        // null and only the exception is carried.
        val productPurchase = paySheetFragmentContinuation.state.session.productPurchase

        val purchaseResultError = PurchaseEvents.PurchaseResult.PurchaseResultError(
            orderId = productPurchase?.orderId,
            purchaseId = productPurchase?.purchaseId,
            purchaseProductId = productPurchase?.productId,
            invoiceId = productPurchase?.invoiceId,
            quantity = productPurchase?.purchaseInfo?.quantity,
            purchaseOptionId = productPurchase?.purchaseType,
            isSandbox = productPurchase?.sandbox,
            productType = productPurchase?.productType,
            throwable = exception,
        )
        paymentResultHandler.events.publish(purchaseResultError, false)
    }
}
