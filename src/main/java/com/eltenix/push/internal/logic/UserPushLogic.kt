package com.eltenix.push.internal.logic

import android.content.Context
import android.content.Intent
import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.internal.bridge.EventsRouter
import com.eltenix.push.external.DTDPushListener
import com.eltenix.push.external.DTDPushMessage
import com.eltenix.push.internal.services.PushService
import com.eltenix.push.internal.utils.ConfigData
import com.eltenix.push.internal.utils.PushBase
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

/**
 * The host's push settings: the device token, whether pushes are allowed, Firebase's values and
 * the start of the push service. The token goes to analytics when analytics started push and runs.
 */
internal class UserPushLogic(
    private val context: Context,
    private val pushService: PushService,
    private val systemPushLogic: ISystemPushLogic
) : IUserPushLogic {

    /**
     * The token goes to analytics only while this is true. It stays true until initUserPushLogic
     * says otherwise.
     */
    private var runByAnalytics = true

    override var devicePushToken: String? = null
        set(value) {
            // Every assignment tries to send the token, even a repeat of the same one. A null
            // token sends nothing.
            field = value
            sendToken()
        }

    /**
     * Sent together with the token, so analytics learns both at once.
     */
    override var pushState: Boolean = true
        private set

    /** Hands the listener on and gives it the last push received or opened while there was none. */
    override fun setPushListener(pushListener: DTDPushListener) {
        systemPushLogic.setPushListener(pushListener)
        // take removes each stored push, so a listener set later does not get it again.
        PushBase.takeLastPushReceived(context)?.let { pushListener.onPushNotificationReceived(it) }
        PushBase.takeLastPushOpen(context)?.let { (data, buttonId) ->
            val message = DTDPushMessage(data)
            // The button may be null, for a tap on the body or for an id that matches no button.
            pushListener.onPushNotificationOpened(message, systemPushLogic.getClickedButton(message, buttonId))
        }
    }

    /** Starts the default Firebase app with the given values, unless the host has started one. */
    override fun initFirebaseOptions(firebaseData: FirebaseData): FirebaseOptions? =
        pushService.loadFirebaseOptions(firebaseData)?.also {
            // If an app already exists, the options are returned but not applied. Null options
            // skip this step.
            if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context, it)
        }

    override fun initUserPushLogic(runByAnalytics: Boolean) {
        this.runByAnalytics = runByAnalytics
    }

    override fun pushIsAllowed(allowed: Boolean) {
        pushState = allowed
        // Sends the current token again so that analytics gets the new state.
        sendToken()
    }

    override fun startPushService() {
        // Without Play services, no token is requested at all.
        if (!pushService.checkGoogleServices()) return
        // A failed request only logs a warning, and devicePushToken keeps its previous value.
        pushService.obtainFireBaseToken { (token, error) ->
            if (token != null) {
                devicePushToken = token
            } else {
                EventsRouter.sendLog(logLevel = DTDLogLevel.Warning, message = "Push token: $error", e = null)
            }
        }
    }

    /** A launch intent that carries a push (a notification that opened the app) counts as a tap. */
    override fun setIntent(intent: Intent) {
        // An intent with no such extra, or with an extra of another type, is ignored. as? checks
        // only for a HashMap, not the map's key and value types.
        val data = intent.getSerializableExtra(ConfigData.MESSAGE_BUNDLE) as? HashMap<String, String> ?: return
        // The button id is null for a tap on the body.
        systemPushLogic.onPushClicked(context, DTDPushMessage(data), intent.getStringExtra(ConfigData.BUTTON_ID_BUNDLE))
    }

    private fun sendToken() {
        val token = devicePushToken ?: return
        // Nothing is queued here. The token stays in devicePushToken and goes out on the next
        // token change or pushIsAllowed.
        if (runByAnalytics && EventsRouter.isInit()) EventsRouter.sendPushToken(token, pushState)
    }
}
