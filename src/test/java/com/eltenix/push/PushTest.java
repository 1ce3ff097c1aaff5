/*
 * Tests the push flow under Robolectric, from a data message reaching the messaging service to a
 * notification, and from a tap or launch intent to the listener and the started activity. Every
 * test records listener calls in `heard` as "received <id>" or "opened <systemId> <buttonId>", so
 * each assertion checks both the order and the content of the callbacks. Some tests go through the
 * shared `Core.INSTANCE`; others build `SystemPushLogic` and `UserPushLogic` directly, so their
 * state starts fresh in each test.
 */
package com.eltenix.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import com.eltenix.push.internal.logic.ActionExecutor;
import com.eltenix.push.internal.logic.SystemPushLogic;
import com.eltenix.push.internal.logic.UserPushLogic;
import com.eltenix.push.internal.platform.Platform;
import com.eltenix.push.internal.proxy.IPushProxy;
import com.eltenix.push.internal.services.PushMessagingService;
import com.eltenix.push.internal.services.PushService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Two buttons: the first has an action and a link, while the second has only a background flag
     * and no action. Later tests rely on that: its `getActionType()` is null and executing it
     * starts nothing.
     */
    private static final String BUTTONS = "[{\"id\":\"open\",\"text\":\"Open\",\"action\":\"deeplink\",\"link\":\"game://chest\"},"
            + "{\"id\":\"later\",\"text\":\"Later\",\"background\":true}]";

    /**
     * Robolectric's application; its shadow records each activity started through it, and
     * `getNextStartedActivity()` takes them off one at a time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each test method, so this list starts empty in every
     * test.
     */
    private final List<String> heard = new ArrayList<>();

    /**
     * A null button becomes the text "null" through string concatenation, so a tap on the body
     * shows up as "opened 7 null".
     */
    private final DTDPushListener listener = new DTDPushListener() {
        @Override
        public void onPushNotificationReceived(Map<String, String> message) {
            heard.add("received " + message.get("id"));
        }

        @Override
        public void onPushNotificationOpened(DTDPushMessage pushMessage, DTDActionButton actionButton) {
            heard.add("opened " + pushMessage.getSystemId() + " " + (actionButton == null ? null : actionButton.getId()));
        }
    };

    /**
     * Reads `more` as key/value pairs; an odd count throws at `more[i + 1]`. A pair whose key is
     * "id" overwrites the first argument. For example, push("7", "title", "Hi") gives {id=7,
     * title=Hi}.
     */
    private static HashMap<String, String> push(String id, String... more) {
        HashMap<String, String> data = new HashMap<>();
        data.put("id", id);
        for (int i = 0; i < more.length; i += 2) data.put(more[i], more[i + 1]);
        return data;
    }

    @Test
    public void aDeliveredPushIsShownAndItsTapOpensTheAppOnce() throws Exception {
        // The listener is set before delivery so that the "received" callback has somewhere to go.
        Core.INSTANCE.getSystemPushLogic().setPushListener(listener);
        PushMessagingService service = Robolectric.setupService(PushMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("to").setData(push("7", "title", "Hi", "buttons", BUTTONS)).build());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is found under id 7, the message's own id.
        Notification notification = shadowOf(manager).getNotification(7);
        // One notification action for each of the two buttons in BUTTONS.
        assertEquals(2, notification.actions.length);

        // Sending the content intent stands in for a tap on the notification body. Idling the main
        // looper runs the work it queued before anything is checked.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("received 7", "opened 7 null"), heard);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("com.unity3d.player.UnityPlayerActivity", opened.getComponent().getClassName());
        // A second lookup that comes back empty proves the tap started exactly one activity. The
        // next line proves the notification was removed.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(manager).getNotification(7));
    }

    @Test
    public void theTokenFromTheMessagingServiceReachesTheProxy() throws Exception {
        Core.INSTANCE.initialize(app, null, true);
        IPushProxy push = Core.INSTANCE.getPushProxy();
        push.startPushService();   // no Play services under Robolectric: no token
        assertNull(push.getToken());
        // A token from `onNewToken` on a fresh service instance becomes visible through the
        // proxy's `getToken()`.
        Robolectric.setupService(PushMessagingService.class).onNewToken("device-token");
        assertEquals("device-token", push.getToken());
        // Turning notifications off is reported back through `getPushState()` as false.
        push.setPushNotificationsAllowed(false);
        assertEquals(false, push.getPushState());
    }

    @Test
    public void aLaunchIntentCarryingAPushCountsAsATap() {
        SystemPushLogic system = new SystemPushLogic();
        UserPushLogic user = new UserPushLogic(app, new PushService(new Platform(app)), system);
        user.setPushListener(listener);
        // An intent without the message extras produces no callback, since `heard` holds a single
        // entry afterward.
        user.setIntent(new Intent());
        // The message bundle together with a button id makes the launch count as a click on that
        // button, giving "opened 4 later".
        user.setIntent(new Intent().putExtra("com.eltenix.android.MESSAGE_BUNDLE", push("4", "buttons", BUTTONS))
                .putExtra("com.eltenix.android.BUTTON_ID", "later"));
        assertEquals(List.of("opened 4 later"), heard);
    }

    @Test
    public void aListenerSetLaterGetsThePushesItMissed() {
        SystemPushLogic system = new SystemPushLogic();
        UserPushLogic user = new UserPushLogic(app, new PushService(new Platform(app)), system);
        // The receipt and the click both happen before any listener exists, so they are held until
        // one is set.
        system.onPushReceived(app, new DTDPushMessage(push("3")));
        system.onPushClicked(app, new DTDPushMessage(push("3", "buttons", BUTTONS)), "open");
        // The listener is set twice, yet each held event comes out only once, so `heard` has
        // exactly two entries.
        user.setPushListener(listener);
        user.setPushListener(listener);
        assertEquals(List.of("received 3", "opened 3 open"), heard);
    }

    @Test
    public void messageConversionAndButtonLookup() {
        // The action is written "DeepLink" and still maps to DEEPLINK, and the id text "12"
        // becomes the number 12.
        DTDPushMessage message = new DTDPushMessage(push("12", "action", "DeepLink", "link", "game://x", "hidden", "true", "buttons", BUTTONS));
        assertEquals(12, message.getSystemId());
        assertEquals("DEEPLINK", message.getActionType().name());
        assertEquals(true, message.isHidden());
        // The message has no "api" key, so `isApiSource()` is false.
        assertEquals(false, message.isApiSource());
        // Buttons are looked up by id. An unknown id or a null id gives null rather than throwing.
        DTDActionButton later = new SystemPushLogic().getClickedButton(message, "later");
        assertEquals(true, later.isBackground());
        assertNull(later.getActionType());
        assertNull(new SystemPushLogic().getClickedButton(message, "gone"));
        assertNull(new SystemPushLogic().getClickedButton(message, null));
        // A message whose id is not a number and which has no buttons still builds, with an empty
        // action list.
        assertEquals(0, new DTDPushMessage(push("not a number")).getActions().size());
    }

    @Test
    public void anOpenedPushIsNotReportedTwiceUnlessItCameThroughTheApi() {
        SystemPushLogic system = new SystemPushLogic();
        system.setPushListener(listener);
        // The same id 5 given twice is reported once. Id 6 is reported again when its second copy
        // carries api=true, which gives three entries in all.
        system.checkSavedData(app, new DTDPushMessage(push("5")), null);
        system.checkSavedData(app, new DTDPushMessage(push("5")), null);
        system.checkSavedData(app, new DTDPushMessage(push("6")), null);
        system.checkSavedData(app, new DTDPushMessage(push("6", "api", "true")), null);
        assertEquals(List.of("opened 5 null", "opened 6 null", "opened 6 null"), heard);
    }

    @Test
    public void deepLinkAndActionChoice() {
        // The replace adds a third button, "app", with the app action and no link, at index 2.
        DTDPushMessage message = new DTDPushMessage(push("1", "action", "deeplink", "link", "game://body", "buttons",
                BUTTONS.replace("}]", "},{\"id\":\"app\",\"action\":\"app\"}]")));
        ActionExecutor executor = new ActionExecutor(app);
        executor.executeAction(message, message.getActions().get(1));   // a background button
        assertNull(shadowOf(app).getNextStartedActivity());
        // A deeplink button starts an activity whose data is that button's own link.
        executor.executeAction(message, message.getActions().get(0));
        assertEquals("game://chest", shadowOf(app).getNextStartedActivity().getDataString());
        // The app action starts an activity that carries no data.
        executor.executeAction(message, message.getActions().get(2));
        assertNull(shadowOf(app).getNextStartedActivity().getData());
        // With no button, the message's own action and link are used.
        executor.executeAction(message, null);
        assertEquals("game://body", shadowOf(app).getNextStartedActivity().getDataString());
        // A background message with no button starts no activity.
        executor.executeAction(new DTDPushMessage(push("2", "background", "true")), null);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
