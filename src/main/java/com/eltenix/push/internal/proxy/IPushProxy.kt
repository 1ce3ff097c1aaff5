/*
 * Declares the push operations available to callers: initialization with an IUserPushLogic and
 * context, listener, intent, token, permission flag and service start.
 */
package com.eltenix.push.internal.proxy

import android.content.Context
import android.content.Intent
import com.eltenix.push.external.DTDPushListener
import com.eltenix.push.internal.logic.IUserPushLogic
import org.json.JSONException

interface IPushProxy {
    fun initialize(userPushLogic: IUserPushLogic,context: Context)
    fun setPushListener(pushListener: DTDPushListener)
    fun setIntent(intent: Intent)
    fun getToken(): String?
    var pushNotificationsAllowed: Boolean?
    @Throws(JSONException::class)
    fun startPushService()
    /**
     * Returns a non-null Boolean, unlike pushNotificationsAllowed.
     */
    fun getPushState(): Boolean
}
