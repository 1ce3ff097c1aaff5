/*
 * Gathers an OpenUDID from up to three services in other apps and gives callers the value reported
 * most often. The first getOpenUDID checks the permission and looks the services up once. It then
 * starts one ApiCall per service with request code 1, and each reply or failure counts
 * runningCalls down. When the count reaches zero, the winner and the last error are cached and
 * every waiting callback is called on the UI thread. Later calls get the cached result at once.
 */
package games.my.mrgs.internal.identifier

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Message
import androidx.core.content.ContextCompat
import games.my.mrgs.utils.MRGSThreadUtil
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class MRGSOpenUdidClient private constructor(internal val application: Application) {
    private val availableServices = arrayListOf<ComponentName>()
    /**
     * Set once findServices has run, so the package query happens at most once per client.
     */
    private val isFindingServicesCompleted = AtomicBoolean(false)
    /**
     * Once true, getOpenUDID skips all checks and answers from the cached popularUdid and
     * lastError.
     */
    private val isRequestingCompleted = AtomicBoolean(false)
    /**
     * Holds callers waiting for the current round. notifyAboutResult drains it under its lock, so
     * each caller is notified once.
     */
    private val callbacks = Collections.synchronizedList(mutableListOf<ResultCallback>())
    private val ratedUdids = mutableMapOf<String, Int>()
    /**
     * Counts calls still waiting for an answer. It is set to the number of services before any
     * call starts.
     */
    private val runningCalls = AtomicInteger(0)
    /**
     * Prevents a second round from starting: callers that arrive while this is true only join
     * callbacks.
     */
    private val isRunning = AtomicBoolean(false)
    private val executorService = Executors.newSingleThreadExecutor()

    private var lastError: Exception? = null
    private var popularUdid: String? = null

    val isServiceAvailable: Boolean
        get() {
            findServices()
            return availableServices.isNotEmpty()
        }

    private val hasPermission: Boolean
        get() {
            // The permission name depends on the host app, e.g.
            // "com.example.game.permission.OPEN_UDID" for the package com.example.game.
            val permission = application.packageName + ".permission.OPEN_UDID"
            val granted = PackageManager.PERMISSION_GRANTED
            return ContextCompat.checkSelfPermission(application, permission) == granted
        }

    fun getOpenUDID(callback: ResultCallback) {
        // A finished round is reused: the callback is queued and notified with the cached values,
        // and no new binds are made.
        if (isRequestingCompleted.get()) {
            callbacks.add(callback)
            notifyAboutResult()
            return
        }

        if (!hasPermission) {
            callback.onFailure(OpenUDIDServicesPermissionException())
            return
        }

        if (!isServiceAvailable) {
            callback.onFailure(OpenUDIDServicesNotAvailableException())
            return
        }

        callbacks.add(callback)

        // Only the first caller starts the round. Later callers wait in the callbacks list they
        // were just added to.
        if (isRunning.getAndSet(true)) {
            return
        }

        runningCalls.set(availableServices.size)

        val message = Message.obtain(null, 1)

        for (componentName in availableServices) {
            val intent = Intent()
            intent.component = componentName

            ApiCall(this, intent, message).enqueue(object : ApiCallback {
                override fun onSuccess(call: ApiCall, response: Message) {
                    // An empty or missing udid is not counted, but the call still completes.
                    val udid = response.data.getString("udid", null)

                    if (!udid.isNullOrEmpty()) {
                        // Count how many services reported the same UDID
                        synchronized(ratedUdids) {
                            val count = ratedUdids[udid]
                            ratedUdids[udid] = if (count != null) count + 1 else 0
                        }
                    }

                    onCallCompleted()
                }

                override fun onFailure(call: ApiCall, error: Exception) {
                    // Only the most recent failure is kept. It is reported only if no UDID was
                    // found.
                    lastError = error
                    onCallCompleted()
                }
            })
        }
    }

    @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
    fun getOpeUDIDIBlocking(): String? {
        val task = object : Callable<String?> {
            @Volatile private var result: String? = null
            private val hasResponse = AtomicBoolean(false)

            // Runs on the executor thread while the callback may arrive on the UI thread. That is
            // why result is volatile and written before hasResponse.
            override fun call(): String? {
                getOpenUDID(object : ResultCallback {
                    override fun onSuccess(udid: String?) {
                        result = udid
                        hasResponse.set(true)
                    }

                    override fun onFailure(error: Exception) {
                        hasResponse.set(true)
                    }
                })

                // Poll until one of the callbacks has fired
                while (!hasResponse.get()) {
                    Thread.sleep(500)
                }

                return result
            }
        }

        // Throws TimeoutException if neither callback fires within 15 seconds. With a
        // single-thread executor, blocking calls run one after another, so a task that gave up is
        // cancelled to end its polling and free the thread.
        val future = executorService.submit(task)
        try {
            return future.get(15, TimeUnit.SECONDS)
        } finally {
            future.cancel(true)
        }
    }

    private fun onCallCompleted() {
        // Only the call that brings the count to zero picks the result and notifies, so this block
        // runs once per round.
        if (runningCalls.decrementAndGet() == 0) {
            isRunning.set(false)
            isRequestingCompleted.set(true)

            var mostPopular: MutableMap.MutableEntry<String, Int>? = null
            var popularityCount = -1

            for ((udid, count) in ratedUdids) {
                // The strict less-than keeps the first entry in insertion order on a tie, e.g.
                // counts a=2, b=2, c=1 give a.
                if (mostPopular == null || popularityCount < count) {
                    mostPopular = mutableMapOf(Pair(udid, count)).entries.first()
                    popularityCount = count
                }
            }

            // Null when no service returned a non-empty udid.
            popularUdid = mostPopular?.key

            notifyAboutResult()
        }
    }

    private fun notifyAboutResult() {
        val pending = ArrayList<ResultCallback>()

        synchronized(callbacks) {
            pending.addAll(callbacks)
            callbacks.clear()
        }

        MRGSThreadUtil.runOnUiThread {
            for (cb in pending) {
                val udid = popularUdid
                val error = lastError

                // Reports failure only when no udid was found and some call failed. Otherwise it
                // reports success, with null if no call failed but none returned a udid.
                if (udid.isNullOrEmpty() && error != null) {
                    cb.onFailure(error)
                } else {
                    cb.onSuccess(udid)
                }
            }
        }
    }

    private fun findServices() {
        // The flag is set before the permission check, so the lookup runs at most once, even when
        // it returns early.
        if (isFindingServicesCompleted.compareAndSet(false, true)) {
            if (!hasPermission) return

            val action = "games.my.mrgs.intent.action.OPEN_UDID"
            val intent = Intent(action)
            val matches = application.packageManager.queryIntentServices(intent, 0)

            for (info in matches) {
                val serviceInfo = info.serviceInfo

                // Services in the host app's own package are skipped, so only other apps are
                // asked.
                if (serviceInfo.packageName == application.packageName){
                    continue
                }

                val componentName = ComponentName(serviceInfo.packageName, serviceInfo.name)
                availableServices.add(componentName)

                // At most three services are kept, and the remaining matches are ignored.
                if (availableServices.size >= 3) {
                    break
                }
            }
        }
    }

    interface ResultCallback {
        fun onSuccess(udid: String?)
        fun onFailure(error: Exception)
    }

    companion object {
        @JvmStatic
        fun getClient(context: Context): MRGSOpenUdidClient {
            return MRGSOpenUdidClient(context.applicationContext as Application)
        }
    }
}
