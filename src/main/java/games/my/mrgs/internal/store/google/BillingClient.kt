/*
 * Wraps the Play Billing library's client through reflection. At construction it builds the client
 * with pending one-time purchases enabled and a proxied purchases listener. Work such as the
 * billing-config request goes through withConnect: it runs at once if the client is ready,
 * otherwise it is queued and connect starts a connection. The connection's proxied state listener
 * calls onBillingSetupFinished, which records the response code and then runs and clears the
 * queue. isAvailable reads that recorded code, while isReady and connectionState query the library
 * instance on every call.
 */
package games.my.mrgs.internal.store.google

import android.content.Context
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingConfigResponseListener
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.PurchasesUpdatedListener
import games.my.mrgs.MRGSLog
import java.lang.reflect.Proxy
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

@Suppress("unused")
class BillingClient(private val context: Context) {
    /**
     * Mirrors the library's integer response codes; the shown code only compares the code values,
     * for example 3 against lastKnownConnectionResult.
     */
    enum class BillingResponseCode(val code: Int) {
        SERVICE_TIMEOUT(-3),
        FEATURE_NOT_SUPPORTED(-2),
        SERVICE_DISCONNECTED(-1),
        OK(0),
        USER_CANCELED(1),
        SERVICE_UNAVAILABLE(2),
        BILLING_UNAVAILABLE(3),
        ITEM_UNAVAILABLE(4),
        DEVELOPER_ERROR(5),
        ERROR(6),
        ITEM_ALREADY_OWNED(7),
        ITEM_NOT_OWNED(8),
        NETWORK_ERROR(12)
    }

    /**
     * The order of these entries is significant: connectionState picks an entry by index from the
     * library's integer, so 0 maps to DISCONNECTED and 3 to CLOSED, and reordering them changes
     * that mapping.
     */
    enum class ConnectionState {
        DISCONNECTED(),
        CONNECTING(),
        CONNECTED(),
        CLOSED()
    }

    /**
     * Blocks waiting for a connection. Access is guarded by synchronizing on the list itself, and
     * onBillingSetupFinished empties it.
     */
    private val tasks: MutableList<() -> Unit> = mutableListOf()

    /**
     * Starts at OK so that isAvailable reports true before any connection attempt. Each setup
     * result overwrites it.
     */
    private var lastKnownConnectionResult: Int = BillingResponseCode.OK.code

    /**
     * Created once, when this object is constructed; if any reflective step fails, construction
     * throws.
     */
    private val instance: Any = com.android.billingclient.api.BillingClient::class.java
            .getMethod("newBuilder", Context::class.java)
            .invoke(null, context)
            .let { builder ->
                val builderClass = builder.javaClass
                val pendingPurchasesParams = PendingPurchasesParams::class.java.getMethod("newBuilder")
                        .invoke(null)
                        .let { paramsBuilder ->
                            val paramsBuilderClass = paramsBuilder.javaClass
                            // The return value is ignored, so this relies on the builder changing
                            // in place before build is called on the same object.
                            paramsBuilderClass.getMethod("enableOneTimeProducts").invoke(paramsBuilder)
                            paramsBuilderClass.getMethod("build").invoke(paramsBuilder)
                        }
                builderClass.getMethod("enablePendingPurchases", PendingPurchasesParams::class.java)
                        .invoke(builder, pendingPurchasesParams)
                builderClass.getMethod("setListener", PurchasesUpdatedListener::class.java)
                        .invoke(builder, Proxy.newProxyInstance(
                                PurchasesUpdatedListenerProxy::class.java.classLoader,
                                arrayOf(PurchasesUpdatedListener::class.java),
                                PurchasesUpdatedListenerProxy()))
                // The !! turns a null built client into an immediate NullPointerException instead
                // of a null instance.
                builderClass.getMethod("build").invoke(builder)!!
            }

    /**
     * When the client is ready, the block runs on the caller's thread. Otherwise it runs later, on
     * whatever thread delivers the setup callback. Each call made while the client is not ready
     * starts another connect.
     */
    private fun withConnect(block: () -> Unit) {
        if (isReady) {
            block.invoke()
        } else {
            synchronized(tasks) { tasks.add(block) }
            connect()
        }
    }

    private fun connect() {
        try {
            val listener = Proxy.newProxyInstance(
                    BillingClientStateListenerProxy::class.java.classLoader,
                    arrayOf(BillingClientStateListener::class.java),
                    BillingClientStateListenerProxy(::onBillingSetupFinished))
            com.android.billingclient.api.BillingClient::class.java.getMethod("startConnection", BillingClientStateListener::class.java)
                    .invoke(instance, listener)
        } catch (e: Throwable) {
            // A reflective failure is reported as a result with code -1 (SERVICE_DISCONNECTED), so
            // queued tasks still run instead of waiting for a callback.
            MRGSLog.error("Couldn't connect to google billing.", e)
            onBillingSetupFinished(
                    BillingResult(-1,
                            "Couldn't connect to google billing."))
        }
    }

    /**
     * Tasks run for any result, including failures. For example, code 3 makes isAvailable false
     * but still drains the queue. The one exception is DEVELOPER_ERROR while the library still
     * reports CONNECTING, which leaves the queue for a later callback.
     */
    private fun onBillingSetupFinished(billingResult: BillingResult) {
        lastKnownConnectionResult = billingResult.responseCode
        // Keep queued tasks while the connection attempt is still in progress
        if (billingResult.responseCode == BillingResponseCode.DEVELOPER_ERROR.code &&
                connectionState == ConnectionState.CONNECTING) {
            return
        }

        synchronized(tasks) {
            // Tasks run in the order they were queued, while the lock is held.
            tasks.forEach { it.invoke() }
            tasks.clear()
        }
    }

    /**
     * False only for codes 2 and 3; a -1 from a failed connect still counts as available.
     */
    val isAvailable: Boolean
        get() = lastKnownConnectionResult != BillingResponseCode.SERVICE_UNAVAILABLE.code &&
                lastKnownConnectionResult != BillingResponseCode.BILLING_UNAVAILABLE.code

    val isReady: Boolean
        get() = com.android.billingclient.api.BillingClient::class.java.getMethod("isReady").invoke(instance) as Boolean

    val connectionState: ConnectionState
        get() {
            val intState = com.android.billingclient.api.BillingClient::class.java.getMethod("getConnectionState").invoke(instance) as Int
            // An integer outside 0..3 throws IndexOutOfBoundsException.
            return ConnectionState.entries[intState]
        }

    /**
     * Suspends until the config listener fires; a reflection failure before the call resumes with
     * that exception instead. Cancelling the caller, e.g. by its timeout, ends the wait.
     */
    suspend fun getBillingConfigAsync(): BillingConfigResult = suspendCancellableCoroutine { continuation ->
        withConnect {
            // Runs either immediately or later from the connection callback. A failure here is
            // sent to the caller rather than to onBillingSetupFinished.
            try {
                val params = GetBillingConfigParams::class.java.getMethod("newBuilder").invoke(null)
                        .let { it.javaClass.getMethod("build").invoke(it) }
                val listener = Proxy.newProxyInstance(
                        BillingConfigResponseListenerProxy::class.java.classLoader,
                        arrayOf(BillingConfigResponseListener::class.java),
                        BillingConfigResponseListenerProxy { result, config ->
                            continuation.resume(BillingConfigResult(result, config))
                        })

                com.android.billingclient.api.BillingClient::class.java.getMethod("getBillingConfigAsync",
                        GetBillingConfigParams::class.java, BillingConfigResponseListener::class.java)
                        .invoke(instance, params, listener)
            } catch (e: Exception) {
                // Only Exception subclasses are caught here; other Throwables are not passed to
                // the continuation.
                continuation.resumeWithException(e)
            }
        }
    }

    /**
     * Leaves queued tasks and lastKnownConnectionResult unchanged; a later withConnect call can
     * reconnect.
     */
    fun endConnection() {
        com.android.billingclient.api.BillingClient::class.java.getMethod("endConnection")
                .invoke(instance)
    }
}
