/*
 * Contract for a store that reports its country code and availability.
 */
package games.my.mrgs.internal.store

internal interface Store {
    val lastKnownCountryCode: String?
    suspend fun getCountryCode(): String?
    suspend fun isAvailable(): Boolean
}
