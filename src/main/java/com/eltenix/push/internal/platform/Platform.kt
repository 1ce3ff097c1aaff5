/*
 * Wraps the token registrar for the push logic. It turns the registrar's Play services status and
 * token responses into the push module's own GoogleData and GoogleFirebaseToken results, and
 * builds FirebaseOptions from four strings.
 */
package com.eltenix.push.internal.platform

import android.content.Context
import com.eltenix.push.internal.platform.repository.ExceptionMessage
import com.eltenix.push.internal.platform.repository.FirebaseTokenRegistrar
import com.eltenix.push.internal.platform.repository.PlayServicesAvailable
import com.eltenix.push.internal.platform.repository.PlayServicesUnavailable
import com.eltenix.push.internal.platform.repository.TokenReceived
import com.google.firebase.FirebaseOptions

/**
 * Bridge to Google Play services and Firebase, through [FirebaseTokenRegistrar].
 */
class Platform(context: Context) {
    private val registrar = FirebaseTokenRegistrar(context)

    /**
     * The when is used as an expression, so it must cover every PlayServicesStatus subclass.
     * Adding a status without a branch here stops the build.
     */
    fun searchGoogleServices(): GoogleData = when (val status = registrar.checkPlayServices()) {
        is PlayServicesAvailable -> GoogleData.GoogleServicesIsFound
        is PlayServicesUnavailable -> GoogleData.GoogleServicesNotFound(status.message, status.exception)
    }

    /** Null when Firebase refuses the values (an empty application id or api key). */
    fun loadFirebaseOptions(projectNumber: String, projectId: String, applicationId: String, apiKey: String): FirebaseOptions? =
        try {
            // The project number goes in as the GCM sender id. build() throwing a RuntimeException
            // ends in a null return.
            FirebaseOptions.Builder().setGcmSenderId(projectNumber).setProjectId(projectId)
                .setApplicationId(applicationId).setApiKey(apiKey).build()
        } catch (e: RuntimeException) {
            null
        }

    fun loadFirebaseToken(callback: (GoogleFirebaseToken) -> Unit) {
        // The callback runs whenever the registrar answers, which can be after this method has
        // returned.
        registrar.requestToken { response ->
            callback(
                when (response) {
                    is TokenReceived -> GoogleFirebaseToken.Success(response.token)
                    is ExceptionMessage -> GoogleFirebaseToken.Failed(response.message)
                }
            )
        }
    }
}
