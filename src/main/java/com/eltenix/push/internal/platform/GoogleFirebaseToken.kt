package com.eltenix.push.internal.platform

/**
 * The cloud messaging token, or why there is none.
 */
sealed class GoogleFirebaseToken {
    class Success(private val token: String) : GoogleFirebaseToken() {
        fun getToken(): String? = token
    }

    /**
     * Holds the message of the registrar's ExceptionMessage.
     */
    class Failed(private val message: String) : GoogleFirebaseToken() {
        fun getMessage(): String? = message
    }
}
