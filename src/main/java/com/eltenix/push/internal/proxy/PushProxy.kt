/*
 * Forwards each push call to an IUserPushLogic held in a nullable field that only initialize sets;
 * the context passed to initialize is not kept. Until initialize runs, every member logs an error
 * under the ConfigData tag and falls back: getters return null or false, and setters and actions
 * do nothing.
 */
package com.eltenix.push.internal.proxy

import android.content.Context
import android.content.Intent
import android.util.Log
import com.eltenix.push.external.DTDPushListener
import com.eltenix.push.internal.logic.IUserPushLogic
import com.eltenix.push.internal.utils.ConfigData
import org.json.JSONException

/**
 * Proxy that forwards calls to [IUserPushLogic] once it is initialized.
 */
class PushProxy : IPushProxy {
    private var userPushLogic: IUserPushLogic? = null

    override fun initialize(userPushLogic: IUserPushLogic, context: Context) {
        this.userPushLogic = userPushLogic
    }

    override fun setPushListener(pushListener: DTDPushListener) =
        userPushLogic?.setPushListener(pushListener) ?: logNotInitialized("setPushListener") //NON-NLS

    override fun setIntent(intent: Intent) {
        userPushLogic?.setIntent(intent) ?: logNotInitialized("setIntent") //NON-NLS
    }

    override fun getToken(): String? {
        if (userPushLogic == null) {
            logNotInitialized("deviceId") //NON-NLS
            return null
        }
        return userPushLogic!!.devicePushToken
    }

    override var pushNotificationsAllowed: Boolean?
        get() {
            if (userPushLogic == null) {
                logNotInitialized("pushNotificationsAllowed") //NON-NLS
                return null
            }
            return userPushLogic!!.pushState
        }
        set(isAllowed) {
            if (userPushLogic == null) {
                logNotInitialized("pushNotificationsAllowed") //NON-NLS
                return
            }
            // Null is ignored only after the initialization check, so a missing logic is still
            // logged.
            if (isAllowed == null) return
            userPushLogic!!.pushIsAllowed(isAllowed)
        }

    @Throws(JSONException::class)
    override fun startPushService() {
        // The log label here is pushNotificationsEnabled, not the method name.
        userPushLogic?.startPushService() ?: logNotInitialized("pushNotificationsEnabled") //NON-NLS
    }

    /**
     * Returns false when uninitialized; a null pushState from the logic would also reach this
     * branch, log and yield false.
     */
    override fun getPushState(): Boolean =
        userPushLogic?.pushState ?: run {
            logNotInitialized("getPushState") //NON-NLS
            false
        }

    /**
     * Logs only to Android Log and throws nothing, so callers continue with their fallback value.
     */
    private fun logNotInitialized(method: String) {
        Log.e(ConfigData.elteNixTag, "In the $method method an error has occurred: The PUSH is not initialized yet!") //NON-NLS
    }
}
