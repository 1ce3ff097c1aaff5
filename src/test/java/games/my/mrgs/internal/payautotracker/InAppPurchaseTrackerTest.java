/*
 * Checks purchase-history tracking in two ways. The first test calls the billing wrapper's private
 * history handler through reflection with hand-made records, so no store connection is needed. It
 * checks which records come back as new, both before and after a second wrapper loads the saved
 * seen set. The second test starts the whole SDK against a local GameServer and waits for its
 * remote config. It then pauses activities and counts the history queries the tracker's wrapper
 * has queued, before and after a config turns auto tracking off.
 */
package games.my.mrgs.internal.payautotracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.unity3d.player.UnityPlayerActivity;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSInitProvider;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.config.RemoteConfigImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.mrgs.GameServer;

/**
 * Google Play's billing service does not run here, so the real billing library answers that it is
 * unavailable; the test hands history records to the wrapper's own history handler as the library
 * would.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTrackerTest {

    /**
     * The token tells records apart, so two records of one product, as gems with t1 and t3 below,
     * count as two purchases.
     */
    private static PurchaseHistoryRecord record(String product, String token, long time) throws Exception {
        return new PurchaseHistoryRecord(new JSONObject().put("productId", product).put("purchaseToken", token)
                .put("purchaseTime", time).toString(), "signature-" + token);
    }

    /** What the library's history listener hands on: the records new to the wrapper, for the tracker to report. */
    private static Set<InAppHistoryPurchase> hand(InAppGoogleBillingClientWrapper wrapper, PurchaseHistoryRecord... records) throws Exception {
        // The private method is found only by its exact name and parameter types; if either
        // changes, getDeclaredMethod throws NoSuchMethodException.
        Method handler = InAppGoogleBillingClientWrapper.class.getDeclaredMethod("handlePurchaseHistoryResult", String.class, List.class, Set.class);
        handler.setAccessible(true);
        // A fresh set for each call, so a result holds only what that one call reported, while the
        // seen set stays inside the wrapper.
        Set<InAppHistoryPurchase> updates = new HashSet<>();
        handler.invoke(wrapper, "inapp", Arrays.asList(records), updates);
        return updates;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's runtime class, not its superclasses, so the
        // field must be declared there.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void newHistoryIsReportedOnceAndTheSeenSetSurvivesARestore() throws Exception {
        // Creates the SDK's init provider as Android would at app start; both wrappers are
        // initialized after it.
        Robolectric.setupContentProvider(MRGSInitProvider.class);
        InAppGoogleBillingClientWrapper first = new InAppGoogleBillingClientWrapper();
        first.initialize(RuntimeEnvironment.getApplication());
        PurchaseHistoryRecord gems = record("gems", "t1", 1_000L);
        PurchaseHistoryRecord pass = record("pass", "t2", 2_000L);
        PurchaseHistoryRecord newerGems = record("gems", "t3", 3_000L);
        // Both records are new, giving 2; the same two again give an empty result, because the
        // first call put them in the wrapper's seen set.
        assertEquals(2, hand(first, gems, pass).size());
        assertTrue(hand(first, gems, pass).isEmpty());
        // Only the new token comes back, wrapped with the same inapp type the handler was given,
        // so this equality rests on InAppHistoryPurchase's equals.
        assertEquals(Collections.singleton(new InAppHistoryPurchase(newerGems, "inapp")), hand(first, newerGems));
        Method save = InAppGoogleBillingClientWrapper.class.getDeclaredMethod("saveHistoryPurchaseSet");
        save.setAccessible(true);
        // Writes the seen set out; the restored wrapper loads it in initialize, so without this
        // call the next asserts would see both records as new.
        save.invoke(first);

        InAppGoogleBillingClientWrapper restored = new InAppGoogleBillingClientWrapper();
        restored.initialize(RuntimeEnvironment.getApplication());
        // t3 and t2 were in the saved set, so the restored wrapper reports neither.
        assertTrue(hand(restored, newerGems, pass).isEmpty());
        // The newer purchase of a product took the older one's place in the saved set.
        assertEquals(1, hand(restored, gems).size());
    }

    @Test
    public void historyIsAskedForOnlyAfterTheBillingActivityWhileAutoTrackingIsOn() throws Exception {
        Robolectric.setupContentProvider(MRGSInitProvider.class);
        // Answers the SDK's requests locally under the same app id and secret passed to
        // MRGServiceParams below, so the start and its config fetch have somewhere to go.
        GameServer server = GameServer.shared("1234", "test-secret", RuntimeEnvironment.getApplication().getPackageName(), "ANDROID", null);
        MRGService.getInstance().setHost(server.host());
        MRGService.service(RuntimeEnvironment.getApplication(), MRGServiceParams.init("1234", "test-secret", MRGSPlatform.ANDROID));
        RemoteConfigImpl config = (RemoteConfigImpl) MRGSRemoteConfig.getInstance();
        // Polls up to 100 times with a 100 ms sleep, about ten seconds, idling the main looper so
        // a config reply can be delivered.
        for (int i = 0; i < 100 && config.getLatestConfig() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // The SDK's start made the tracker's wrapper; its queries wait for a connection that never comes.
        Queue<?> queries = (Queue<?>) field(field(InAppPurchaseTracker.getInstance(), "billingClientWrapper"), "googleRequestQueue");

        // Of the two pauses, only the billing activity's should queue a history query, so exactly
        // one is expected.
        pause(UnityPlayerActivity.class);
        pause(ProxyBillingActivity.class);
        // Polls up to 50 times at 100 ms, about five seconds, for the query to appear.
        for (int i = 0; i < 50 && queries.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, queries.size());

        // Delivers a config with disableAutotracking set to 1 as if a fetch had just finished,
        // which turns auto tracking off.
        config.uploadFinished("{\"action\":\"config\",\"response\":{\"disableAutotracking\":1}}", new MRGSMap());
        pause(ProxyBillingActivity.class);
        // No change is expected, so there is no condition to poll for; a fixed second gives a late
        // query time to appear.
        Thread.sleep(1_000);
        assertEquals(1, queries.size());
    }

    /** Opens and leaves the activity; the library opens its own one with the Play Store's buy intent. */
    private static void pause(Class<? extends Activity> activity) {
        // The billing library's activity reads a buy intent from the BUY_INTENT extra;
        // FLAG_IMMUTABLE meets the mutability flag that newer Android versions require on a
        // PendingIntent.
        Intent buy = new Intent(RuntimeEnvironment.getApplication(), activity).putExtra("BUY_INTENT",
                PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        // setup runs create, start and resume, so the pause comes in the order a real activity
        // goes through.
        Robolectric.buildActivity(activity, buy).setup().pause();
    }
}
