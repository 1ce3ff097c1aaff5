/*
 * Holds a response code and debug message. They are either passed in directly, as connect does for
 * failures, or read reflectively from a library result object.
 */
package games.my.mrgs.internal.store.google

class BillingResult {
    val responseCode: Int
    val debugMessage: String

    constructor(responseCode: Int, debugMessage: String) {
        this.responseCode = responseCode
        this.debugMessage = debugMessage
    }

    /**
     * The casts throw if the library returns a null debug message or a non-Int code.
     */
    constructor(libraryResult: Any) {
        responseCode = libraryResult.javaClass.getMethod("getResponseCode").invoke(libraryResult) as Int
        debugMessage = libraryResult.javaClass.getMethod("getDebugMessage").invoke(libraryResult) as String
    }
}
