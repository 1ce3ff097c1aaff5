/*
 * Handles a tap on a push notification or one of its buttons, which arrives as a broadcast
 * carrying the message map and an optional button id. Below Android 12 it opens the app's launch
 * activity itself, adding a deep link when the tapped target is a deep-link action. Then, on every
 * version, it runs the action, reports the click to the system push logic, removes the
 * notification and, below 12, closes system dialogs. Any exception is logged, not thrown.
 */
package com.eltenix.push.internal.logic

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.internal.bridge.EventsRouter
import com.eltenix.push.external.DTDActionButton
import com.eltenix.push.external.DTDPushMessage
import com.eltenix.push.internal.core.Core
import com.eltenix.push.internal.logic.notification.ActionType
import com.eltenix.push.internal.utils.ConfigData
import java.util.HashMap

internal class ClickReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        try {
            val messageObj = intent.getSerializableExtra(ConfigData.MESSAGE_BUNDLE)
            if (messageObj != null) {
                // The extra must be a HashMap of strings; any other type throws
                // ClassCastException, which the catch below logs.
                val pushMessage = DTDPushMessage(messageObj as HashMap<String, String>)
                val pushId = pushMessage.systemId
                val buttonId = intent.getStringExtra(ConfigData.BUTTON_ID_BUNDLE)
                val button = getClickedButton(pushMessage, buttonId)
                // From Android 12 (S) the platform restricts starting activities from a receiver
                // after a notification tap, so the app is launched here only on older versions.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    if (button != null) {
                        // A background button opens nothing; only foreground buttons bring the app
                        // up.
                        if (!button.isBackground) {
                            val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                            if (launchIntent != null) {
                                // CLEAR_TOP with SINGLE_TOP reuses a running launch activity,
                                // which gets the intent through onNewIntent instead of a new copy
                                // being stacked.
                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                val deepLink = getDeepLink(pushMessage, button)
                                if (deepLink != null) {
                                    launchIntent.data = Uri.parse(deepLink)
                                }
                                context.startActivity(launchIntent)
                            }
                        }
                    } else {
                        // With no matching button (null or unknown id), the message's own
                        // background flag decides.
                        if (!pushMessage.isBackground) {
                            val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                            if (launchIntent != null) {
                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                val deepLink = getDeepLink(pushMessage, button)
                                if (deepLink != null) {
                                    launchIntent.setData(Uri.parse(deepLink))
                                }
                                context.startActivity(launchIntent)
                            }
                        }
                    }
                }

                // Runs on every version, whether or not an activity was started.
                ActionExecutor(context).executeAction(pushMessage, button)
                Core.getSystemPushLogic().onPushClicked(context, pushMessage, buttonId)
                // The notification is cancelled by the message's systemId.
                NotificationManagerCompat.from(context).cancel(pushId)
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    // This broadcast collapses the notification shade; Android 12 restricts apps
                    // from sending it, hence the same version check.
                    val closeIntent = Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
                    context.sendBroadcast(closeIntent)
                }
            }
        } catch (e: Exception) {
            EventsRouter.sendLog(DTDLogLevel.Error, "onReceive", e)
        }
    }

    internal companion object {
        const val ACTION_CLICK = "com.eltenix.android.push.CLICKED"

        /**
         * Returns the first action whose id matches; a null id or no match gives null, which
         * callers treat as a tap on the notification body.
         */
        internal fun getClickedButton(pushMessage: DTDPushMessage, id: String?): DTDActionButton? {
            if (id == null) {
                return null
            }
            return pushMessage.actions.firstOrNull { it.id == id }
        }

        /**
         * A DEEPLINK button gives its own actionString; a button of any other type gives null even
         * if the message is a deep link; with no button, a DEEPLINK message gives the message's
         * actionString.
         */
        internal fun getDeepLink(pushMessage: DTDPushMessage, button: DTDActionButton?): String? {
            if (button != null) {
                if (button.actionType == ActionType.DEEPLINK) {
                    return button.actionString
                }
            } else if (pushMessage.actionType == ActionType.DEEPLINK) {
                return pushMessage.actionString
            }
            return null
        }
    }
}
