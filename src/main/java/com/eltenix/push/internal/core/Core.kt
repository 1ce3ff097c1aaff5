/*
 * Starts the push module once per process: initialize builds the platform wrapper, push service
 * and user push logic from the application context, hands that logic to the shared proxy, then
 * applies optional Firebase settings and starts it. The proxy and system push logic exist as soon
 * as the object loads. getUserPushLogic returns null until initialize has stored the new logic.
 */
package com.eltenix.push.internal.core

import android.content.Context
import com.eltenix.push.internal.logic.FirebaseData
import com.eltenix.push.internal.logic.ISystemPushLogic
import com.eltenix.push.internal.logic.IUserPushLogic
import com.eltenix.push.internal.logic.SystemPushLogic
import com.eltenix.push.internal.logic.UserPushLogic
import com.eltenix.push.internal.platform.Platform
import com.eltenix.push.internal.proxy.IPushProxy
import com.eltenix.push.internal.proxy.PushProxy
import com.eltenix.push.internal.services.PushService

/**
 * Entry point of the push module.
 *
 * Ensures the push module is initialized only once and wires the push proxy
 * to the user push logic.
 *
 * @see PushProxy for the public push API facade
 */
internal object Core {

    private val pushProxy = PushProxy()
    var isInitialized = false
    private val lock = Any()
    private val systemPushLogic = SystemPushLogic()

    fun getPushProxy(): IPushProxy = pushProxy

    fun getSystemPushLogic(): ISystemPushLogic = systemPushLogic

    private var userPushLogic: IUserPushLogic? = null

    fun getUserPushLogic(): IUserPushLogic? = userPushLogic

    fun initialize(context: Context, firebaseOptions: FirebaseData? = null, runByAnalytics: Boolean = true) {
        // The flag is set inside the lock but the wiring runs outside it, so only the first caller
        // builds the objects and a later caller returns without waiting for that work to finish.
        synchronized(lock) {
            if (isInitialized) {
                return
            }
            isInitialized = true
        }
        // Initialize Push
        val appContext = context.applicationContext
        val platform = Platform(appContext)
        val pushService = PushService(platform)
        val userPushLogic = UserPushLogic(appContext, pushService, systemPushLogic)
        pushProxy.initialize(userPushLogic, appContext)
        this.userPushLogic = userPushLogic
        // Firebase settings, when given, are applied before initUserPushLogic runs.
        firebaseOptions?.let { userPushLogic.initFirebaseOptions(it) }
        userPushLogic.initUserPushLogic(runByAnalytics)
    }
}
