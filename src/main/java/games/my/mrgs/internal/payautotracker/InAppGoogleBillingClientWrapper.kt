/*
 * Keeps a persistent, deduplicated record of Google Play purchase history for in-app products and
 * subscriptions, and reports newly seen records to a caller. initialize builds a BillingClient,
 * starts connecting and loads the set saved earlier. getPurchaseHistory queues a query that runs
 * once the client is connected. The query asks for INAPP, then SUBS, merges the records into
 * historyPurchasesSet, writes the set back encoded, and passes the caller only the records this
 * call added. isClientConnected, connectingInProgress and attemptsCounter together limit automatic
 * reconnects, and onBillingSetupFinished drains the queued queries.
 */
package games.my.mrgs.internal.payautotracker

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.QueryPurchaseHistoryParams

import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.MRGSDefine
import games.my.mrgs.utils.MRGSFileManager
import games.my.mrgs.utils.MRGSThreadUtil

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray
import org.json.JSONException

/**
 * This class helps to save purchases history to merge them with custom use and encode them with a key.
 */
class InAppGoogleBillingClientWrapper : BillingClientStateListener {
    private var isGoogleBillingAvailable = false
    private var billingClient: BillingClient? = null
    private val isClientConnected = AtomicBoolean(false)
    private var connectingInProgress = false
    /**
     * Caps automatic reconnection. The first connect raises it from 0 to 1. A disconnect at 1
     * schedules one retry, which raises it to 2. A second disconnect then finds 2 and does not
     * retry until getPurchaseHistory resets it.
     */
    private var attemptsCounter = 0
    /**
     * Every record known so far, restored from disk and merged with each query;
     * InAppHistoryPurchase equality decides what counts as a duplicate.
     */
    private val historyPurchasesSet = mutableSetOf<InAppHistoryPurchase>()
    private val restoreFilePath get() = MRGSFileManager.getWritableAppPath() + SAVED_HISTORY_PURCHASES_FILENAME
    /**
     * Actions waiting for a connected client, run in insertion order by proceedRequestQueue.
     */
    private val googleRequestQueue = ConcurrentLinkedQueue<() -> Unit>()

    fun initialize(context: Context) {
        // If building throws ClassNotFoundException, initialize returns without connecting or
        // restoring the saved set.
        try {
            billingClient = BillingClient.newBuilder(context)
                    .enablePendingPurchases()
                    .setListener { _, _ -> }
                    .build()
            isGoogleBillingAvailable = true
        } catch (error: ClassNotFoundException) {
            isGoogleBillingAvailable = false
        }

        if (!isGoogleBillingAvailable) {
            return
        } else {
            connectToService()
            restoreHistoryPurchaseSet()
        }
    }

    /**
     * @param historyPurchaseResult will receive the set of new purchase history items for additional processing.
     */
    fun getPurchaseHistory(historyPurchaseResult: (Set<InAppHistoryPurchase>) -> Unit) {
        // Reset only when idle and disconnected after at least one attempt, so the connect started
        // by this request is allowed one automatic retry again.
        if (!isClientConnected.get() && !connectingInProgress && attemptsCounter >= 1) {
            attemptsCounter = 0
        }
        // Receives only records that were not already in historyPurchasesSet, so repeated calls
        // report each record once.
        val updateHistoryPurchasesSet = mutableSetOf<InAppHistoryPurchase>()
        executeGoogleQueryAction {
            getPurchaseHistoryInternal(BillingClient.SkuType.INAPP) { billingResult, inAppRecords ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    handlePurchaseHistoryResult(BillingClient.SkuType.INAPP, inAppRecords, updateHistoryPurchasesSet)
                }
                // SUBS is queried from inside the INAPP callback so the two run in sequence;
                // saving and the caller's callback happen once, after both, whatever the INAPP
                // response code was.
                getPurchaseHistoryInternal(BillingClient.SkuType.SUBS) { billingResultSubs, subsRecords ->
                    if (billingResultSubs.responseCode == BillingClient.BillingResponseCode.OK) {
                        handlePurchaseHistoryResult(BillingClient.SkuType.SUBS, subsRecords, updateHistoryPurchasesSet)
                    }
                    saveHistoryPurchaseSet()
                    historyPurchaseResult.invoke(updateHistoryPurchasesSet)
                }
            }
        }
    }

    private fun connectToService() {
        if (isClientConnected.get() || connectingInProgress) {
            return
        }
        connectingInProgress = true
        MRGSLog.d("InAppPurchaseTracker Google Billing startConnection")
        if (attemptsCounter <= 1) {
            ++attemptsCounter
        }
        // startConnection runs off the caller's thread; success or failure arrives later through
        // onBillingSetupFinished or onBillingServiceDisconnected on this object.
        MRGSThreadUtil.invokeInBackground {
            try {
                billingClient?.startConnection(this)
            } catch (error: Exception) {
                MRGSLog.d("InAppPurchaseTracker Google Billing connection failed: ${error}")
                connectingInProgress = false
                isClientConnected.set(false)
            }
        }
    }

    private fun handlePurchaseHistoryResult(skuType: String, historyRecords: MutableList<PurchaseHistoryRecord>?, updateHistoryPurchasesSet: MutableSet<InAppHistoryPurchase>) {
        historyRecords?.let { historyRecordList ->
            historyRecordList.forEach { record ->
                val inAppHistoryPurchase = InAppHistoryPurchase(record, skuType)
                // add returns false for a record already known, so such a record is neither
                // reported nor used for pruning.
                if (historyPurchasesSet.add(inAppHistoryPurchase)) {
                    updateHistoryPurchasesSet.add(inAppHistoryPurchase)

                    // Drop older records with the same set of product ids
                    val inAppHistoryPurchaseForRemove = mutableListOf<InAppHistoryPurchase>()
                    /**
                     * Product sets of equal size where one contains the other count as the same
                     * set: an existing [x,y] is removed when [y,x] arrives, but an existing [x]
                     * stays when [x,y] arrives.
                     */
                    historyPurchasesSet.forEach { historyPurchase ->
                        if (historyPurchase != inAppHistoryPurchase &&
                                historyPurchase.productIds.size == inAppHistoryPurchase.productIds.size &&
                                historyPurchase.productIds.containsAll(inAppHistoryPurchase.productIds)) {
                            inAppHistoryPurchaseForRemove.add(historyPurchase)
                        }
                    }

                    if (inAppHistoryPurchaseForRemove.isNotEmpty()) {
                        // Matches are collected first and removed afterwards because removing from
                        // the set inside its own forEach would throw
                        // ConcurrentModificationException.
                        historyPurchasesSet.removeAll(inAppHistoryPurchaseForRemove.toSet())
                    }
                }
            }
        }
    }

    private fun getPurchaseHistoryInternal(skuType: String, listener: PurchaseHistoryResponseListener) {
        val historyRecordsParams = QueryPurchaseHistoryParams.newBuilder().setProductType(skuType).build()
        billingClient?.queryPurchaseHistoryAsync(historyRecordsParams, listener)
    }

    private fun saveHistoryPurchaseSet() {
        val filePath = restoreFilePath
        val array = JSONArray()
        // Records that fail toJson are left out of the file but stay in memory.
        historyPurchasesSet.forEach { purchase ->
            try {
                array.put(purchase.toJson())
            } catch (error: JSONException) {
                MRGSLog.d("InAppPurchaseTracker can't save purchase $purchase:\n $error")
            }
        }
        val dataString = array.toString()
        // Stored form is JSON text, then UTF-8 bytes, then Base64, then MRGS.encode with the key
        // from MRGSDefine; restoreHistoryPurchaseSet reverses these steps in the opposite order.
        val binaryData: ByteArray = Base64.encode(dataString.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
        val encryptedData = MRGS.encode(binaryData, MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).toByteArray(Charsets.UTF_8))
        MRGSFileManager.writeFile(encryptedData, filePath)
    }

    private fun restoreHistoryPurchaseSet() {
        // A missing file or a failed decode leaves historyPurchasesSet unchanged.
        val fileData = MRGSFileManager.readFile(restoreFilePath) ?: return
        val decodedData = MRGS.decode(fileData, MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).toByteArray(Charsets.UTF_8))
                ?: return
        try {
            val dataString = String(Base64.decode(decodedData, Base64.DEFAULT), Charsets.UTF_8)
            val array = JSONArray(dataString)
            // An empty saved array also keeps whatever is already in memory.
            if (array.length() == 0) {
                MRGSLog.d("InAppPurchaseTracker can't restore history purchases: no saved items.")
                return
            }
            // A non-empty saved array replaces the in-memory set instead of merging with it.
            if (historyPurchasesSet.isNotEmpty()) {
                historyPurchasesSet.clear()
            }
            for (i in 0 until array.length()) {
                val jsonString = array[i].toString()
                try {
                    // A bad entry is logged and skipped, so one damaged record does not stop the
                    // rest from loading.
                    historyPurchasesSet.add(InAppHistoryPurchase(jsonString))
                } catch (error: JSONException) {
                    MRGSLog.d("Can't create history purchase from $jsonString : $error")
                }
            }

            MRGSLog.d("InAppPurchaseTracker restore history purchases size: ${historyPurchasesSet.size}")
        } catch (error: IllegalArgumentException) {
            MRGSLog.d("Decoded data exception: $error")
        }
    }

    /**
     * Try to execute now or push to queue if not yet connected.
     */
    private fun executeGoogleQueryAction(function: () -> Unit) {
        // While connected the action runs at once; otherwise it waits in the queue and a
        // connection attempt is started.
        if (isClientConnected.get()) {
            function.invoke()
        } else {
            googleRequestQueue.add(function)
            connectToService()
        }
    }

    override fun onBillingServiceDisconnected() {
        isClientConnected.set(false)
        connectingInProgress = false

        MRGSLog.d("InAppPurchaseTracker Google Billing Service Disconnected")
        if (attemptsCounter <= 1) {
            // Retries after 3000 ms on the main looper, and only while attemptsCounter is at most
            // 1.
            Handler(Looper.getMainLooper()).postDelayed( { connectToService() }, 3000)
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        connectingInProgress = false
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            isClientConnected.set(true)
            // Queued queries run only after a successful setup; after a failed one they stay
            // queued for a later successful connection.
            proceedRequestQueue()
        } else {
            isClientConnected.set(false)
            MRGSLog.d("InAppPurchaseTracker Google Billing client can not connect to billing service: ${billingResult.debugMessage}")
        }
    }

    private fun proceedRequestQueue() {
        if (googleRequestQueue.isNotEmpty()) {
            googleRequestQueue.forEach {
                it.invoke()
            }
            googleRequestQueue.clear()
        }
    }

    companion object {
        private const val SAVED_HISTORY_PURCHASES_FILENAME = "savedHistoryPurchases.dat"
    }
}
