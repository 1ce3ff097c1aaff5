/*
 * Fetches the store country code and saves it to user defaults under billing.google.country_code.
 * onAppStarted launches at most one updating coroutine at a time, and onAppStopped cancels it. The
 * coroutine retries on the IO dispatcher until a code arrives, then drops the store reference, so
 * later starts launch nothing.
 */
package games.my.mrgs.internal.store

import android.content.Context
import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.store.google.GoogleStore
import games.my.mrgs.internal.utils.unwrapCancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class StoreManager(context: Context) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("MRGServiceStoreManager"))
    private var updateJob: Job? = null
    private var googleStore: Store? = GoogleStore(context)

    fun onAppStarted() {
        // Checked without the lock first, then again inside it, so concurrent calls start one job.
        if (updateJob?.isActive == true || googleStore == null) {
            return
        }
        synchronized(this) {
            if (updateJob?.isActive != true && googleStore != null) {
                updateJob = scope.launch { updateStoresInfo() }
            }
        }
    }


    fun onAppStopped() {
        updateJob?.cancel()
        updateJob = null
    }

    private suspend fun updateStoresInfo() = withContext(Dispatchers.IO) {
        while (true) {
            try {
                val countryCode = googleStore?.getCountryCode()
                if (countryCode?.isNotEmpty() == true) {
                    MRGS.setUserDefaults("billing.google.country_code", countryCode)
                    googleStore = null
                    return@withContext
                }
            } catch (th: Throwable) {
                val cause = th.unwrapCancellationException()
                MRGSLog.d("MRGServiceStoreManager couldn't get google play store country code, cause: $cause")
                // Missing-method or missing-class failures mean the store API is unusable, so the
                // store is dropped and the loop exits below; other failures fall through to a
                // retry.
                if (cause is NoSuchMethodException || cause is NoSuchMethodError || cause is ClassNotFoundException) {
                    googleStore = null
                }
            }
            val store = googleStore ?: return@withContext
            if (!store.isAvailable()) {
                googleStore = null
                return@withContext
            }
            // Between attempts the loop waits 5 seconds; it then ends if cancelled, if the store
            // turns unavailable, or if the store already holds a non-empty last known code.
            delay(5_000)
            if (!isActive) return@withContext
            val available = googleStore?.isAvailable() ?: return@withContext
            if (!available) return@withContext
            val storeCode = googleStore?.lastKnownCountryCode
            if (!storeCode.isNullOrEmpty()) return@withContext
        }
    }
}
