package com.eltenix.push.internal.logic

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.eltenix.push.external.DTDActionButton
import com.eltenix.push.external.DTDPushMessage

/**
 * Runs the action of a tapped push or button. Below Android S, ClickReceiver has opened the app
 * already; from S on the app is opened here, with the deep link of the tap, unless the tap is a
 * background one.
 */
internal class ActionExecutor(private val context: Context) {

    fun executeAction(pushMessage: DTDPushMessage, button: DTDActionButton?) {
        // A button's own background flag wins. With no button, the message's flag decides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || (button?.isBackground ?: pushMessage.isBackground)) {
            return
        }
        // If the package has no launch intent, nothing is opened.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        // With CLEAR_TOP and SINGLE_TOP, an existing instance of the launch activity is reused and
        // gets the intent, rather than a new copy being started.
        launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        ClickReceiver.getDeepLink(pushMessage, button)?.let { launch.data = Uri.parse(it) }
        context.startActivity(launch)
    }
}
