package com.eltenix.push.internal.platform

/**
 * Whether Google Play services were found on the device.
 */
sealed class GoogleData {
    object GoogleServicesIsFound : GoogleData()

    /**
     * Carries the message and exception of PlayServicesUnavailable.
     */
    class GoogleServicesNotFound(private val message: String, private val exception: Throwable?) : GoogleData() {
        fun getMessage(): String = message
        fun getException(): Throwable? = exception
    }
}
