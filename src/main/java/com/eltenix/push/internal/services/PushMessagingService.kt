/*
 * Handles Firebase Cloud Messaging callbacks. A new token goes to the user push logic, whose
 * setter sends it on. A message is turned into a DTDPushMessage, reported to the system push
 * logic, and then, unless it is hidden, shown on the default channel. The body and each button get
 * their own broadcast to ClickReceiver carrying the push data.
 */
package com.eltenix.push.internal.services

import android.app.PendingIntent
import android.content.Intent
import com.eltenix.push.external.DTDPushMessage
import com.eltenix.push.internal.core.Core
import com.eltenix.push.internal.logic.ClickReceiver
import com.eltenix.push.internal.utils.ConfigData
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * The cloud messaging service: takes each new device token, and each delivered push, which it
 * reports and shows as a notification (unless hidden). A tap on the notification or on one of its
 * buttons goes to [ClickReceiver].
 */
internal class PushMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Nothing is stored when there is no user push logic yet.
        Core.getUserPushLogic()?.devicePushToken = token
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Copied into a HashMap because DTDPushMessage takes one and the data is later put into
        // intents as a Serializable extra.
        val pushMessage = DTDPushMessage(HashMap(message.data))
        // The push is reported before the hidden check, so hidden pushes are counted too.
        Core.getSystemPushLogic().onPushReceived(this, pushMessage)
        if (pushMessage.isHidden) return
        val manager = NotificationManagerCompat.from(this)
        // Creating a channel that already exists is allowed by Android, so this runs on every
        // message. It also keeps the channel name in step with the app label.
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(ConfigData.DEFAULT_CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(applicationInfo.loadLabel(packageManager)).build()
        )
        val notification = NotificationCompat.Builder(this, ConfigData.DEFAULT_CHANNEL)
            .setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setContentTitle(pushMessage.title)
            .setContentText(pushMessage.body)
            .setContentIntent(clickIntent(pushMessage, null))
        // Each button has no icon, and its own PendingIntent carries its id.
        pushMessage.actions.forEach { notification.addAction(0, it.text, clickIntent(pushMessage, it.id)) }
        // The push's systemId, which is 0 when "id" is missing or not a number, is the
        // notification id. A later push with the same id replaces the notification.
        manager.notify(pushMessage.systemId, notification.build())
    }

    private fun clickIntent(pushMessage: DTDPushMessage, buttonId: String?): PendingIntent {
        val intent = Intent(this, ClickReceiver::class.java).setAction(ClickReceiver.ACTION_CLICK)
            .putExtra(ConfigData.MESSAGE_BUNDLE, HashMap(pushMessage.allPushData))
            .putExtra(ConfigData.BUTTON_ID_BUNDLE, buttonId)
        // The request code hashes "id/buttonId", for example "5/null" for the body and "5/b1" for
        // a button, so each target keeps its own PendingIntent. FLAG_UPDATE_CURRENT refreshes the
        // extras when the same one is reused.
        return PendingIntent.getBroadcast(this, "${pushMessage.systemId}/$buttonId".hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
