/*
 * Auto-tracks billing purchases: after initializeBillingWrapper creates the billing wrapper, each
 * trackPurchasesIfAvailable call that sees the billing library's proxy activity moves to a
 * background thread, checks the latest remote config for the auto-tracking switch, fetches
 * purchase history through the wrapper and passes every item to the metrics center. One instance
 * is created lazily.
 */
package games.my.mrgs.internal.payautotracker

import android.app.Activity
import android.content.Context
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.config.MRGSRemoteConfig
import games.my.mrgs.metrics.MetricsCenter
import games.my.mrgs.utils.MRGSThreadUtil

/**
 *  Tracker that detect if google billing library is available and add track purchase operations asynchronous.
 */
class InAppPurchaseTracker private constructor() {

    companion object {
        @Volatile
        private var instance: InAppPurchaseTracker? = null

        private val TAG = InAppPurchaseTracker::class.simpleName

        @JvmStatic
        fun getInstance(): InAppPurchaseTracker {
            // Reads the volatile field first without locking; the second check inside the lock
            // stops two threads from each creating an instance.
            return instance ?: synchronized(this) {
                instance ?: InAppPurchaseTracker().also { instance = it }
            }
        }
    }

    private var billingClientWrapper: InAppGoogleBillingClientWrapper? = null

    fun initializeBillingWrapper(context: Context) {
        try {
            val wrapper = InAppGoogleBillingClientWrapper()
            billingClientWrapper = wrapper
            wrapper.initialize(context)
            MRGSLog.d("InAppPurchaseTracker was initialized.")
        } catch (ex: NoClassDefFoundError) {
            MRGSLog.d("Not found Google billing library: ${ex.message}")
        }
    }

    fun trackPurchasesIfAvailable(activity: Activity) {
        val isGoogleBillingActivity = billingClientWrapper != null
                && "com.android.billingclient.api.ProxyBillingActivity" == activity.javaClass.name
        if (isGoogleBillingActivity) {
            MRGSThreadUtil.invokeInBackground { this.trackPurchases() }
        }
    }

    private fun trackPurchases() {
        // With no remote config fetched yet, nothing is tracked.
        val config = MRGSRemoteConfig.getInstance().latestConfig ?: return
        if (config.isAutoTrackingDisabled) {
            return
        }

        billingClientWrapper?.getPurchaseHistory { items ->
            if (items != null) {
                for (item in items) {
                    sendPurchaseRequest(item)
                    MRGSLog.d("$TAG sendPurchaseRequest item: " + item.productIds)
                }
            }
        }
    }

    private fun sendPurchaseRequest(purchase: InAppHistoryPurchase) {
        MetricsCenter.getInstance().addHistoryPurchaseEvent(purchase)
    }
}
