package com.eltenix.push.internal.platform.repository

import android.content.Context
import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.internal.bridge.EventsRouter
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Класс для регистрации токена Firebase.
 * @param context контекст приложения для проверки Play services и инициализации Firebase.
 * В случае успеха возвращает [TokenReceived], в случае неудачи [ExceptionMessage].
 */
class FirebaseTokenRegistrar(private val context: Context) {

    companion object {

        // Called when the token request completes, successfully or not
        private fun onTokenComplete(callback: (TokenResponse) -> Unit, task: Task<String>) {
            if (!task.isSuccessful) {
                EventsRouter.sendLog(
                    logLevel = DTDLogLevel.Warning,
                    message = "Fetching FCM registration token failed",
                    e = null
                )
                // The callback always fires exactly once, with either a failure message or the
                // token; callers need not wait for the failure listener.
                callback(ExceptionMessage(task.exception.toString()))
                return
            }

            // A successful task carries a non-null token, so the assertion holds on this branch.
            val firebaseToken = task.result!!
            callback(TokenReceived(firebaseToken))
        }

        // The failure is already reported through the complete listener
        private fun onTokenFailure(error: Exception) {}
    }

    /**
     * Проверяем Play services SDK на доступность.
     */
    fun checkPlayServices(): PlayServicesStatus {
        try {
            val googleApiAvailability = GoogleApiAvailability.getInstance()
            val status = googleApiAvailability.isGooglePlayServicesAvailable(context)
            return if (status == ConnectionResult.SUCCESS) {
                PlayServicesAvailable
            } else {
                // Any status other than SUCCESS, including ones the user could resolve, is treated
                // as unavailable and carries the raw code.
                PlayServicesUnavailable("This device is not supported. Code: $status", null)
            }
        } catch (exp: Exception) {
            // An exception from the availability check also counts as unavailable, with the
            // exception attached.
            return PlayServicesUnavailable("checkPlayServices:", exp)
        }
    }

    /**
     * Запрашиваем firebase token.
     * @param callback лямбда принятия ответа по токену.
     */
    fun requestToken(callback: (TokenResponse) -> Unit) {
        val tokenTask =
            try {
                // Build flavor check; always false in the Unity build
                if ("Unity" == "Native") {
                    FirebaseApp.initializeApp(context)
                }
                FirebaseMessaging.getInstance().token
            } catch (e: Exception) {
                if ("Unity" == "Native") {
                    EventsRouter.sendLog(
                        logLevel = DTDLogLevel.Error,
                        message = "Firebase token registration error:",
                        e = e
                    )
                }
                // Any exception from getInstance or token becomes a null task, reported below as a
                // missing token.
                null
            }
        if ( tokenTask == null ) {
            callback(ExceptionMessage("Firebase token not found"))
        } else {
            tokenTask.addOnCompleteListener { onTokenComplete(callback, it) }
            // This listener does nothing; the complete listener already reports the failure to the
            // callback.
            tokenTask.addOnFailureListener { onTokenFailure(it) }
        }
    }
}
