package ru.rustore.sdk.pay.internal

import android.util.Log
import androidx.lifecycle.ViewModel
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.Title
import ru.rustore.sdk.pay.model.Url

// Small types of the pay sheet that the states and models name.

/** The signed-in RuStore user shown on the pay sheet. */
internal data class User(val name: String, val avatar: Url?)

/** A purchase of the application itself, as the pay sheet presents it. */
internal data class Purchase(val presentation: Presentation) {
    /**
     * Both fields are required.
     */
    data class Presentation(val image: Url, val title: Title)
}

internal class BankApp

internal class SubscriptionInterval

internal enum class ConsentStatus { NOT_REQUESTED }

internal enum class PaymentFlow { PSP }

/** The payment methods the pay sheet's rows offer. */
internal sealed interface PaymentMethod {
    object NewCard : PaymentMethod
    object SberPay : PaymentMethod
    object Sbp : PaymentMethod
}

/**
 * A functional interface, so a lambda can stand for it.
 */
internal fun interface ProductPurchaseHandler {
    fun handleProductPurchaseError(error: Throwable)
}

/**
 * Holds only the purchase id.
 */
internal class PurchaseDetailsViewModel(val purchaseId: PurchaseId) : ViewModel()

internal class PurchaseStatusViewModel(val purchaseId: PurchaseId) : ViewModel()

/** Reports the pay SDK's errors to the log. */
internal class ErrorLogger(val tracer: Tracer = Tracer()) {
    /**
     * Passed into ErrorLogger, so the reporting can be replaced.
     */
    class Tracer {
        fun report(error: Throwable) {
            // Warning level; the message may be null, and the stack trace is still logged.
            Log.w("RuStorePay", error.message, error)
        }
    }
}
