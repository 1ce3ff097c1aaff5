package com.eltenix.push.internal.services

import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.internal.bridge.EventsRouter
import com.eltenix.push.internal.logic.FirebaseData
import com.eltenix.push.internal.platform.GoogleData
import com.eltenix.push.internal.platform.Platform
import com.google.firebase.FirebaseOptions

/**
 * Push notification service that is responsible for checking google services,
 * loading firebase options and getting firebase token.
 * @param platform - Bridge to platform SDK interactions.
 */
class PushService(private val platform: Platform) {

    /**
     * Checks google services availability.
     */
    fun checkGoogleServices(): Boolean {
        val checkData = platform.searchGoogleServices()
        // The when is exhaustive over the two GoogleData cases, so adding a case requires handling
        // it here.
        return when (checkData) {
           is GoogleData.GoogleServicesIsFound -> true

           is GoogleData.GoogleServicesNotFound -> {
               // Two debug logs are sent: the platform's own message and exception, then a generic
               // summary.
               EventsRouter.sendLog(
                   logLevel = DTDLogLevel.Debug,
                   message = checkData.getMessage(), //NON-NLS
                   e = checkData.getException()
               )
               EventsRouter.sendLog(
                   logLevel = DTDLogLevel.Debug,
                   message = "Play services not exist.", //NON-NLS
                   e = null
               )
               false
           }
        }
    }

    /**
     * Loads firebase options from [firebaseData].
     */
    fun loadFirebaseOptions(firebaseData: FirebaseData): FirebaseOptions? {
        // Firebase terms map as sender id to project number and mobilesdk app id to application
        // id; a null result means options could not be built.
        return platform.loadFirebaseOptions(
            projectNumber = firebaseData.senderId,
            projectId = firebaseData.projectId,
            applicationId = firebaseData.mobilesdkIdApp,
            apiKey = firebaseData.currentKey
        )
    }

    /**
     * Requests the firebase token.
     * @param result - receives the token or an error message.
     */
    fun obtainFireBaseToken(result: (Pair<String?, String?>) -> Unit) {
        // The result pair holds the token first and the error message second; exactly one is
        // non-null.
        platform.loadFirebaseToken(FirebaseTokenCallback(result))
    }
}
