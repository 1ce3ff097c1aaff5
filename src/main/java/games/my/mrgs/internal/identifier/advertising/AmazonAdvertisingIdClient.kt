/*
 * Reads the Amazon advertising id and the limit-ad-tracking flag from the device's secure settings
 * and caches them in a singleton. isAvailable probes both settings once and keeps the outcome.
 * getInfo builds an AmazonInfo once under a lock. getId and hasId only read that cached object, so
 * they return null and false until getInfo has succeeded.
 */
package games.my.mrgs.internal.identifier.advertising

import android.content.Context
import android.provider.Settings

import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.identifier.IdClient

/**
 * Provides data about the Amazon Advertising Id.
 */
object AmazonAdvertisingIdClient: IdClient {

    /**
     * Volatile so that the unlocked first read sees a value written inside the synchronized block;
     * null means the settings have not been probed yet.
     */
    @Volatile
    private var _isAvailable: Boolean? = null

    override fun isAvailable(context: Context): Boolean {
        _isAvailable?.let {
            return it
        }
        return synchronized(this) {
            // Checked again under the lock so that two threads that both passed the first check
            // probe only once.
            _isAvailable?.let {
                return it
            }
            _isAvailable = try {
                val resolver = context.contentResolver
                // The values are discarded; getString returns null for a missing key, so only
                // getInt throwing SettingNotFoundException turns the result into false.
                Settings.Secure.getString(resolver, "advertising_id")
                Settings.Secure.getInt(resolver, "limit_ad_tracking")
                true
            } catch (e: Settings.SettingNotFoundException) {
                MRGSLog.warning("AFID is not available, cause: $e")
                false
            }

            _isAvailable ?: false
        }
    }

    @Volatile
    private var info: IdClient.Info? = null
    override fun getId(): String? {
        return info?.id
    }

    override fun hasId(): Boolean {
        return info?.id != null
    }

    override fun getInfo(context: Context): IdClient.Info {
        MRGSLog.function()
        info?.let {
            return it
        }

        synchronized(this) {
            info?.let {
                return it
            }

            val resolver = context.contentResolver
            // A missing id becomes an empty string because AmazonInfo.getId is non-null; only a
            // stored 1 counts as limit ad tracking enabled.
            val id = Settings.Secure.getString(resolver, "advertising_id") ?: ""
            val isLAT = Settings.Secure.getInt(resolver, "limit_ad_tracking") == 1
            info = AmazonInfo(id, isLAT)

            return info!!
        }
    }

    private class AmazonInfo internal constructor(
        private val vendorId: String,
        private val limitAdTracking: Boolean
    ) : IdClient.Info {
        override fun isLimitAdTrackingEnabled(): Boolean = limitAdTracking

        override fun getId(): String {
            return vendorId
        }

        override fun toString(): String {
            return "AmazonInfo.Info{" +
                    "vendorId='" + vendorId + '\''.toString() +
                    ", isLimitAdTrackingEnabled=" + limitAdTracking +
                    '}'.toString()
        }
    }
}
