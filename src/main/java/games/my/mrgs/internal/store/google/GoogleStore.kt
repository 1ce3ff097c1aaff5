/*
 * Reads the user's country code from a BillingClient's billing config and caches the first
 * non-null value in countryCode, which lastKnownCountryCode returns without fetching.
 * getCountryCode checks the cache and availability first. It then repeats both checks under a
 * Mutex, so concurrent callers start at most one fetch at a time.
 */
package games.my.mrgs.internal.store.google

import android.content.Context

import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.store.Store
import games.my.mrgs.internal.utils.unwrapCancellationException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

internal class GoogleStore(
    private val context: Context
) : Store {

    private val lock = Mutex()
    private var countryCode: String? = null
    /**
     * If construction throws, billing stays null, so isAvailable is false and getCountryCode never
     * fetches.
     */
    private val billing: BillingClient? = try {
        BillingClient(context)
    } catch (e: Throwable) {
        MRGSLog.d("MRGSGoogleStore(core) couldn't create google billing: $e")
        null
    }

    override val lastKnownCountryCode: String? get() = countryCode

    override suspend fun isAvailable(): Boolean = billing?.isAvailable == true

    override suspend fun getCountryCode(): String? {
        if (countryCode != null) return countryCode
        if (!isAvailable()) return countryCode
        return lock.withLock {
            // Re-check under the lock: another call may have fetched the code meanwhile
            if (countryCode != null) return countryCode
            if (!isAvailable()) return countryCode
            return try {
                // A fetch that runs past 10 s throws a timeout cancellation, which the catch block
                // logs and rethrows to the caller.
                withTimeout(10000L) {
                    val billingConfigAsync = billing?.getBillingConfigAsync()
                    billingConfigAsync?.result?.let {
                        MRGSLog.d("MRGSGoogleStore(core) getBillingConfigAsync result: ${it.responseCode}, ${it.debugMessage}")
                    }
                    billingConfigAsync?.config?.let {
                        MRGSLog.d("MRGSGoogleStore(core) getBillingConfigAsync config: ${it.countryCode}")
                        // Only a non-null config updates the cache, so a missing config leaves the
                        // code null and the next call fetches again.
                        countryCode = it.countryCode
                    }
                    countryCode
                }
            } catch (e: Exception) {
                MRGSLog.d("Couldn't request google billing country code: ${e.unwrapCancellationException()}")
                throw e
            } finally {
                // runCatching stops a failing endConnection from replacing the returned code or
                // the rethrown error.
                runCatching { billing?.endConnection() }
            }
        }
    }
}
