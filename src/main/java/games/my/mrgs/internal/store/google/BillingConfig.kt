/*
 * Reads the country code from a library billing-config object by calling its getter reflectively,
 * once, at construction.
 */
package games.my.mrgs.internal.store.google

@Suppress("unused")
class BillingConfig internal constructor(libraryConfig: Any) {
    val countryCode: String = libraryConfig.javaClass.getMethod("getCountryCode").invoke(libraryConfig) as String
}
