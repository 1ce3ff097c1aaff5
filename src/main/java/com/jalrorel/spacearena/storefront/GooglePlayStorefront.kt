/*
 * Opens a short-lived Play Billing connection to learn the account's billing country and passes
 * it, or null, to a Callback supplied by the caller. fetchCountry builds the client and starts the
 * connection. The setup listener then requests the billing config, and every outcome passes
 * through deliverResult, which ends the connection before calling back. Each call creates its own
 * BillingClient, so fetches share no state.
 */
package com.jalrorel.spacearena.storefront

import android.content.Context
import android.util.Log
import androidx.annotation.Keep
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.PendingPurchasesParams

// Reads the billing country of the Google Play account. Every failure is logged and reported as a null country.
@Keep
object GooglePlayStorefront {
    private const val TAG = "GooglePlayStorefront"

    @Keep
    interface Callback {
        fun onResult(countryCode: String?)
    }

    @JvmStatic
    fun fetchCountry(context: Context, callback: Callback) {
        try {
            // Building the client needs pending purchases enabled; one-time products are the only
            // option set here.
            val params = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build()
            val billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases(params)
                .setListener { _, _ -> /*purchase updates are ignored*/ }
                .build()
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        val getConfigParams = GetBillingConfigParams.newBuilder().build()
                        // The lambda's own result shadows the setup result, so the check below
                        // reads the config response; a null billingConfig still yields a null
                        // country.
                        billingClient.getBillingConfigAsync(getConfigParams) { result, billingConfig ->
                            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                                val country = billingConfig?.countryCode
                                logWarning("getBillingConfigAsync OK, country=$country")
                                deliverResult(callback, country, billingClient)
                            } else {
                                logWarning("getBillingConfigAsync failed: c=${result.responseCode}, m=${result.debugMessage}")
                                deliverResult(callback, null, billingClient)
                            }
                        }
                    } else {
                        logWarning("startConnection failed: c=${result.responseCode}, m=${result.debugMessage}")
                        deliverResult(callback, null, billingClient)
                    }
                }

                // A disconnect only logs: it neither retries nor invokes the callback, so the
                // caller gets a result only from the setup or config responses or from the catch
                // below.
                override fun onBillingServiceDisconnected() {
                    logWarning("billing service disconnected")
                }
            })
        } catch (t: Throwable) {
            // billingClient is scoped inside the try, so this path passes null and deliverResult
            // skips endConnection.
            logError("fetch", t)
            deliverResult(callback, null, null)
        }
    }

    // Closes the billing connection, then hands the country to the callback.
    private fun deliverResult(callback: Callback, country: String?, billingClient: BillingClient?) {
        // Each step has its own try, so a failing endConnection still delivers the result, and an
        // exception from the callback is logged instead of escaping the billing listener.
        if (billingClient != null) {
            try {
                billingClient.endConnection()
            } catch (t: Throwable) {
                logWarning("endConnection failed: ${t.javaClass.simpleName}: ${t.message}", t)
            }
        }
        try {
            callback.onResult(country)
        } catch (t: Throwable) {
            logError("callback.onResult", t)
        }
    }

    private fun logError(op: String, t: Throwable) {
        Log.e(TAG, "$op failed: ${t.javaClass.simpleName}: ${t.message}", t)
    }

    private fun logWarning(message: String, t: Throwable? = null) {
        Log.w(TAG, message, t)
    }
}
