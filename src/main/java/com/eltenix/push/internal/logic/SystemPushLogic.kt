/*
 * Forwards received and opened pushes to the app's listener and to analytics, falling back to
 * PushBase storage. When EventsRouter is initialized, events go out at once; otherwise they are
 * stored with their flags for later sending. When no listener is set, the last received or opened
 * push data is saved. Every method reads the one listener field, so setPushListener changes which
 * branch later calls take.
 */
package com.eltenix.push.internal.logic

import android.content.Context
import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.internal.bridge.EventsRouter
import com.eltenix.push.external.DTDActionButton
import com.eltenix.push.external.DTDPushListener
import com.eltenix.push.external.DTDPushMessage
import com.eltenix.push.internal.logic.notification.ActionType
import com.eltenix.push.internal.utils.PushBase
import com.eltenix.push.internal.utils.PushConverter

internal class SystemPushLogic : ISystemPushLogic {

    /**
     * Null until setPushListener is called; while null, pushes are saved rather than delivered.
     */
    private var pushListener: DTDPushListener? = null

    override fun setPushListener(pushListener: DTDPushListener) {
        this.pushListener = pushListener
    }

    override fun onPushReceived(context: Context, message: DTDPushMessage) {
        pushListener?.onPushNotificationReceived(message.allPushData)
        if (EventsRouter.isInit()) {
            EventsRouter.sendPushReceived(System.currentTimeMillis(), message.systemId)
        } else {
            // Stores every flag the event needs so it can be sent later without the message.
            PushBase.saveTokensToSending(context, System.currentTimeMillis(), PushConverter.PushType.PushReceived, message.systemId, message.isApiSource, message.isPerformed, message.isHidden, message.actionString)
        }
        if (pushListener == null) {
            PushBase.saveLastPushReceived(message.allPushData, context)
        }
    }

    override fun onPushClicked(context: Context, message: DTDPushMessage, actionId: String?) {
        val button = getClickedButton(message, actionId)
        if (pushListener != null) {
            // The listener hears the open before checkSavedData runs, and checkSavedData delivers
            // only while isPerformed is false.
            pushListener!!.onPushNotificationOpened(message, button)
            message.perform()
        }
        if (EventsRouter.isInit()) {
            checkSavedData(context, message, actionId)
        } else {
            // Stores actionId in the last slot, where onPushReceived stores actionString.
            PushBase.saveTokensToSending(context, System.currentTimeMillis(), PushConverter.PushType.PushOpened, message.systemId, message.isApiSource, message.isPerformed, message.isHidden, actionId)
        }
        if (pushListener == null) {
            // A message with no action type is saved as APP.
            PushBase.saveLastPushOpen(message.allPushData, actionId, message.actionType ?: ActionType.APP, context)
        }
    }

    override fun getClickedButton(pushMessage: DTDPushMessage, buttonId: String?): DTDActionButton? {
        if (buttonId == null) return null
        return pushMessage.actions.find { it.id == buttonId }
    }

    override fun checkSavedData(context: Context, pushMessage: DTDPushMessage, actionId: String?) {
        val pushId = pushMessage.systemId
        val clickedButton = getClickedButton(pushMessage, actionId)
        val tokenUsed = PushBase.loadUsedToken(context, pushId.toString())
        // A stored token for this push id means the open was already reported. API-source pushes
        // skip this check and are reported on every call.
        if (tokenUsed != null && !pushMessage.isApiSource) {
            EventsRouter.sendLog(DTDLogLevel.Info, "You have already clicked on this push. Skipped...", null)
            return
        }
        // Hidden messages never reach the listener. The action of a tap has run in ClickReceiver.
        if (!pushMessage.isPerformed && pushListener != null && !pushMessage.isHidden) {
            pushListener?.onPushNotificationOpened(pushMessage, clickedButton)
            pushMessage.perform()
        }
        // The open is sent, then recorded under the push id so a later call for the same non-API
        // push stops at the check above.
        EventsRouter.sendPushOpened(System.currentTimeMillis(), pushMessage.systemId, actionId)
        PushBase.saveUsedToken(context, System.currentTimeMillis(), PushConverter.PushType.PushOpened, pushId, pushMessage.isApiSource, pushMessage.isPerformed, pushMessage.isHidden, actionId)
    }
}
