package games.my.mrgs.internal.store.google

@Suppress("unused")
class BillingConfig internal constructor(obj: Any) {
    /**
     * Read once at construction; a null or non-String value makes the cast throw.
     */
    val countryCode: String = obj.javaClass.getMethod("getCountryCode").invoke(obj) as String
}
