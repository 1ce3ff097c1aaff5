/*
 * Forwards purchase and subscription events to an IPurchases implementation, which is supplied
 * later through initialize. Each forwarding call runs inside QueueManager.runIncoming, and only
 * there does it read the shared purchasesLogic reference. Payment calls first validate their
 * inputs through ValidatorRules and then check Validator.isExcluded. They return silently if
 * either step rejects the event. If no implementation has been set, the call logs an error, and
 * the history queries answer false instead.
 */
package com.eltenix.analytics.internal.modues.purchases

import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class PurchasesProxy : IPurchasesProxy {

    /**
     * Stays null until initialize runs. It is read inside each queued block, so it is checked when
     * that block executes, not when the public method is called.
     */
    private var purchasesLogic: IPurchases? = null

    private fun logNotInitialized(methodName: String) =
        Logger.error(
            "In the $methodName method an error has occurred: The SDK is not initialized yet!",
            null
        )

    override fun autoPayment(
        orderId: String,
        price: Double,
        productId: String,
        purchaseToken: String,
        currencyCode: String,
        paymentType: Int
    ) {
        QueueManager.runIncoming {
            purchasesLogic?.run {
                // Only 0 selects the purchase label; any other value, such as 1 or -1, is treated
                // as a subscription payment.
                val pt =
                    if (paymentType == 0) "AutoPurchasePayment" else "AutoSubscriptionPayment"
                val paymentData = ValidatorRules.validatePayment(
                    pt,
                    orderId, price, productId, currencyCode
                )
                // When validation fails the event is dropped without any log here; returning from
                // run yields Unit, so logNotInitialized is not triggered.
                paymentData ?: return@run
                if (Validator.isExcluded("ap", null)) {
                    return@run
                }
                // The validated fields are forwarded instead of the raw arguments, while
                // purchaseToken and paymentType pass through unvalidated.
                purchasesLogic?.autoPayment(
                    paymentData.orderId,
                    paymentData.price,
                    paymentData.productId,
                    purchaseToken,
                    paymentData.currencyCode,
                    paymentType
                )
            } ?: logNotInitialized("autoPayment")
        }
    }

    override fun autoPurchaseIsInitialized() =
        QueueManager.runIncoming { purchasesLogic?.autoPurchaseIsInitialized() }

    override fun initialize(purchasesLogic: IPurchases) {
        // Assigned directly rather than queued, and a second call replaces the earlier
        // implementation.
        this.purchasesLogic = purchasesLogic
    }

    override fun isNeedRestoreHistory(callBack: (Boolean) -> Unit) {
        QueueManager.runIncoming {
            // When uninitialized the callback receives false without an error being logged, unlike
            // isRestoreTransactionHistoryRequired.
            purchasesLogic?.run {
                isNeedRestoreHistory(callBack)
            } ?: callBack(false)
        }
    }

    override fun isRestoreTransactionHistoryRequired(block: (Boolean) -> Unit) {
        QueueManager.runIncoming {
            purchasesLogic?.run {
                isRestoreTransactionHistoryRequired(block)
            } ?: run {
                // The block is answered before logging, so a caller waiting on it still gets false
                // when the SDK is uninitialized.
                block(false)
                logNotInitialized("isRestoreTransactionHistoryRequired")
            }
        }
    }

    override fun realCurrencyPayment(
        orderId: String,
        price: Double,
        productId: String,
        currencyCode: String
    ) {
        QueueManager.runIncoming {
            purchasesLogic?.run {
                val paymentData = ValidatorRules.validatePayment(
                    "RealCurrencyPayment",
                    orderId, price, productId, currencyCode
                )
                paymentData ?: return@run
                if (Validator.isExcluded("rp", null)) {
                    return@run
                }
                purchasesLogic?.realCurrencyPayment(
                    paymentData.orderId,
                    paymentData.price,
                    paymentData.productId,
                    paymentData.currencyCode
                )
            } ?: logNotInitialized("realCurrencyPayment")
        }
    }

    override fun subscriptionHistory(purchaseList: List<String>) {
        QueueManager.runIncoming {
            purchasesLogic?.run {
                // A null result from validation abandons the whole history report.
                val isSubscriptions =
                    ValidatorRules.validateSubscriptionHistory(purchaseList) ?: return@run
                if (Validator.isExcluded("sbsr", null)) {
                    return@run
                }
                // Each validated element is converted with toString before being forwarded to the
                // implementation.
                val subscriptions = isSubscriptions.map { it.toString() }
                subscriptionHistory(subscriptions)
            } ?: logNotInitialized("subscriptionHistory")
        }
    }

    override fun subscriptionPayment(
        orderId: String,
        price: Double,
        productId: String,
        currencyCode: String
    ) {
        QueueManager.runIncoming {
            purchasesLogic?.run {
                val paymentData = ValidatorRules.validatePayment(
                    "SubscriptionPayment",
                    orderId, price, productId, currencyCode
                )
                paymentData ?: return@run
                if (Validator.isExcluded("sbs", null)) {
                    return@run
                }
                purchasesLogic?.subscriptionPayment(
                    paymentData.orderId,
                    paymentData.price,
                    paymentData.productId,
                    paymentData.currencyCode
                )
            } ?: logNotInitialized("subscriptionPayment")
        }
    }
}
