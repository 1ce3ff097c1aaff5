/*
 * Contract for reacting to received and opened pushes. ClickReceiver calls onPushClicked with the
 * tapped button id, or null for the notification body. checkSavedData reports an open once
 * analytics is ready.
 */
package com.eltenix.push.internal.logic

import android.content.Context
import com.eltenix.push.external.DTDActionButton
import com.eltenix.push.external.DTDPushListener
import com.eltenix.push.external.DTDPushMessage

internal interface ISystemPushLogic {
    fun setPushListener(pushListener: DTDPushListener)
    fun onPushReceived(context: Context, message: DTDPushMessage)
    fun onPushClicked(context: Context, message: DTDPushMessage, actionId: String?)
    fun getClickedButton(pushMessage: DTDPushMessage, buttonId: String?): DTDActionButton?
    fun checkSavedData(context: Context, pushMessage: DTDPushMessage, actionId: String?)
}
