/*
 * Shares one Application, one push proxy taken from Core.INSTANCE and one NotificationManager
 * across its steps, so their order is fixed. Core is initialized before getPushProxy is called,
 * and the listener is on the proxy before the service gets the message. The tap and the final
 * check act on the same notification the lookup under id 42 returned. Results are only printed.
 */
package com.eltenix.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.eltenix.push.external.DTDActionButton;
import com.eltenix.push.external.DTDPushListener;
import com.eltenix.push.external.DTDPushMessage;
import com.eltenix.push.internal.core.Core;
import com.eltenix.push.internal.logic.FirebaseData;
import com.eltenix.push.internal.proxy.IPushProxy;
import com.eltenix.push.internal.services.PushMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the host's part for push: initializes it, sets a listener, starts the push service, has the
 * cloud messaging service deliver a token and a push, and taps the push's button through the
 * notification. It prints what the listener gets and asserts nothing; the README runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Routes android.util.Log output to standard output, so the SDK's own log lines appear
        // between the printed steps.
        ShadowLog.stream = System.out;

        System.out.println("== Core.initialize, then the listener");
        Core.INSTANCE.initialize(app, new FirebaseData("123456789", "demo-project", "1:123456789:android:0a1b2c3d", "demo-key"), true);
        IPushProxy push = Core.INSTANCE.getPushProxy();
        push.setPushListener(new DTDPushListener() {
            @Override
            public void onPushNotificationReceived(Map<String, String> message) {
                System.out.println("listener: received " + message);
            }

            @Override
            public void onPushNotificationOpened(DTDPushMessage pushMessage, DTDActionButton actionButton) {
                System.out.println("listener: opened push " + pushMessage.getSystemId() + ", button " + actionButton);
            }
        });

        System.out.println("== startPushService (no Play services here), then a token from the messaging service");
        push.startPushService();
        // setupService creates the service and runs its onCreate, so the calls below reach it in
        // the state the messaging library would leave it.
        PushMessagingService service = Robolectric.setupService(PushMessagingService.class);
        service.onNewToken("demo-device-token");
        System.out.println("token: " + push.getToken() + ", allowed: " + push.getPushNotificationsAllowed());

        System.out.println("== a push delivered to the messaging service");
        // The push travels as plain data keys, and buttons is a JSON array string with one entry;
        // the print below reads the first action of the notification that results.
        service.onMessageReceived(new RemoteMessage.Builder("demo@push")
                .addData("id", "42").addData("title", "Daily reward").addData("body", "Your chest is ready")
                .addData("action", "app")
                .addData("buttons", "[{\"id\":\"open\",\"text\":\"Open\",\"action\":\"deeplink\",\"link\":\"game://chest/42\"}]")
                .build());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under 42, the value sent in the id key; the prints below
        // need a notification posted under that id.
        Notification notification = shadowOf(manager).getNotification(42);
        System.out.println("notification: " + shadowOf(notification).getContentTitle() + " / "
                + shadowOf(notification).getContentText() + ", button: " + notification.actions[0].title);

        System.out.println("== a tap on its button, through the receiver");
        // Sends the action's PendingIntent as a tap would; the delivery is queued, so the main
        // looper is idled before anything is read.
        notification.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns and gives null when nothing was
        // started, which the print handles.
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("app opened: " + (started == null ? null : started.getComponent().getShortClassName() + " " + started.getData()));
        System.out.println("notification still shown: " + (shadowOf(manager).getNotification(42) != null));
    }
}
