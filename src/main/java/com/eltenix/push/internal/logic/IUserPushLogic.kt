/*
 * Contract for the app-facing push setup built by Core.initialize: token, state, listener,
 * Firebase options and service start. initFirebaseOptions may return null; startPushService may
 * throw JSONException.
 */
package com.eltenix.push.internal.logic

import android.content.Intent
import com.eltenix.push.external.DTDPushListener
import com.google.firebase.FirebaseOptions
import org.json.JSONException

interface IUserPushLogic {
    var devicePushToken: String?
    val pushState: Boolean
    fun setPushListener(pushListener: DTDPushListener)
    fun initFirebaseOptions(firebaseData: FirebaseData): FirebaseOptions?
    fun initUserPushLogic(runByAnalytics: Boolean)
    fun pushIsAllowed(allowed: Boolean)
    @Throws(JSONException::class)
    fun startPushService()
    fun setIntent(intent: Intent)
}
