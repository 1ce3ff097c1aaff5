/*
 * Drives several SDK parts that talk to the Android platform through Robolectric shadows: the
 * OpenUDID service and client, the advertising-id lookup, the share flow through a proxy activity
 * and broadcast receiver, and the store poller. Most tests first create the init provider, as the
 * system does at app start, and then call the component the way another app or a game would.
 * Callbacks posted to the main looper only run when the test idles it, so each test idles before
 * it asserts. The OpenUDID helpers list a foreign service and then query it, and the share helpers
 * start a share and cancel it.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSShareResult;
import games.my.mrgs.MRGSShareTextOptions;
import games.my.mrgs.authentication.internal.MyGamesTestSupport;
import games.my.mrgs.internal.identifier.MRGSOpenUDIDService;
import games.my.mrgs.internal.identifier.MRGSOpenUdidClient;
import games.my.mrgs.internal.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MRGSHandlersTest {

    @Test
    public void openUdidServiceAnswersOtherApps() throws Exception {
        Robolectric.setupContentProvider(MRGSInitProvider.class);
        // Stores udid-1 under openUdid in the open_udid_cache preferences; the assertion at the
        // end expects the service to answer with exactly this value.
        RuntimeEnvironment.getApplication().getSharedPreferences("open_udid_cache", 0).edit().putString("openUdid", "udid-1").commit();
        MRGSOpenUDIDService service = Robolectric.buildService(MRGSOpenUDIDService.class).create().get();
        // Wraps the binder that onBind returns for the OPEN_UDID action in a Messenger, so the
        // test can send requests the way a client in another app would.
        Messenger messenger = new Messenger(service.onBind(new Intent("games.my.mrgs.intent.action.OPEN_UDID")));
        AtomicReference<String> reply = new AtomicReference<>();
        Message request = Message.obtain(null, 1);
        // The reply handler runs on the main looper, so the reply is only recorded once that
        // looper is idled.
        request.replyTo = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            reply.set(msg.getData().getString("udid"));
            return true;
        }));
        messenger.send(request);
        // Runs both the service's handling of the request and the posted reply; without this step,
        // reply stays null.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("udid-1", reply.get());
    }

    @Test
    public void openUdidRoundFailsWhenTheOtherAppsServiceCannotBeBound() {
        ComponentName other = openUdidServiceOf("com.example.other");
        // Makes bindService to that component fail, so the client's round must end in a failure
        // rather than wait for an answer.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(other);
        List<Object> results = askOpenUdid();
        // Exactly one callback is expected: the failure is reported once, and no success follows
        // it.
        assertEquals(1, results.size());
        assertTrue(results.get(0) instanceof Exception);
    }

    @Test
    public void openUdidRoundFailsWhenTheOtherAppsServiceDiesBeforeReplying() {
        ComponentName other = openUdidServiceOf("com.example.other");
        // Binding succeeds and returns a Messenger whose handler never replies, so the round stays
        // open until the disconnect below.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(other,
                new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        List<Object> results = askOpenUdid();
        // Simulates the other app's service dying; the only bound connection in this test is the
        // client's.
        shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0).onServiceDisconnected(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        assertTrue(results.get(0) instanceof Exception);
    }

    @Test
    public void advertisingIdBeforeTheSdkStartsIsEmpty() throws Exception {
        Robolectric.setupContentProvider(MRGSInitProvider.class);
        AtomicReference<Object> result = new AtomicReference<>();
        MRGSDevice.getInstance().getAdvertisingId(RuntimeEnvironment.getApplication(), new MRGSDevice.AdvertisingIdCallback() {
            @Override
            public void onSuccess(String advertisingId) {
                result.set(advertisingId);
            }

            @Override
            public void onFailure(Exception exception) {
                result.set(exception);
            }
        });
        // waitFor idles the main looper between polls, so a callback posted there can run before
        // the check.
        MyGamesTestSupport.waitFor(() -> result.get() != null);
        // Before the SDK is started, the lookup reports success with an empty string, not a
        // failure.
        assertEquals("", result.get());
    }

    /** Grants the OpenUDID permission and lists another app's OpenUDID service. */
    private static ComponentName openUdidServiceOf(String packageName) {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the OPEN_UDID permission named after this app's package before the foreign
        // service is listed.
        shadowOf(app).grantPermissions(app.getPackageName() + ".permission.OPEN_UDID");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = packageName;
        info.serviceInfo.name = packageName + ".OpenUdidService";
        // Makes a query for the OPEN_UDID action resolve to the fake service; the returned
        // ComponentName is the one the shadows bind to.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("games.my.mrgs.intent.action.OPEN_UDID"), info);
        return new ComponentName(packageName, info.serviceInfo.name);
    }

    /** Asks a new OpenUDID client and returns what its callback has reported so far. */
    private static List<Object> askOpenUdid() {
        List<Object> results = new ArrayList<>();
        MRGSOpenUdidClient.getClient(RuntimeEnvironment.getApplication()).getOpenUDID(new MRGSOpenUdidClient.ResultCallback() {
            @Override
            public void onSuccess(String udid) {
                results.add(udid);
            }

            @Override
            public void onFailure(Exception error) {
                results.add(error);
            }
        });
        // Idles once, so the list holds only what has been reported up to this point; callers may
        // idle again and then check it.
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    @Test
    public void shareOpensTheChooserWithTheTextAndReportsTheChosenAppOnce() throws Exception {
        List<Object> results = new ArrayList<>();
        MRGSShareActivityProxy proxy = share("Join me", results);
        // The proxy starts the system chooser for a result, and the test expects request code
        // 4342.
        ShadowActivity.IntentForResult chooser = shadowOf(proxy).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(4342, chooser.requestCode);
        // The chooser wraps the send intent in EXTRA_INTENT, and its EXTRA_TEXT must be the text
        // passed to share.
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Join me", send.getStringExtra(Intent.EXTRA_TEXT));
        Intent chosen = new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("com.example.chat", "com.example.chat.Share"));
        // The chooser fills the chosen app into the sender that the SDK hands it.
        IntentSender sender = chooser.intent.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        // The chosen app reaches the SDK by sending it through the IntentSender the SDK placed in
        // the chooser; idling delivers that broadcast.
        sender.sendIntent(RuntimeEnvironment.getApplication(), 0, chosen, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The chooser then returns RESULT_CANCELED, but the outcome must still be SHARED, because
        // a target was already reported.
        shadowOf(proxy).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Together, the broadcast and the activity result must produce only one callback.
        assertEquals(1, results.size());
        MRGSShareResult result = (MRGSShareResult) results.get(0);
        assertEquals(MRGSShareResult.Status.SHARED, result.getStatus());
        // The chosen target is the flattened ComponentName, in the form package/class.
        assertEquals("com.example.chat/com.example.chat.Share", result.getChosenTarget());
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void aSecondShareWhileOneRunsIsRefused() {
        List<Object> first = new ArrayList<>();
        MRGSShareActivityProxy proxy = share("first", first);
        // Clears the first share's launch, so the null check below sees only activities started by
        // the second share.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        List<Object> second = new ArrayList<>();
        // While the first proxy is open, a second share starts no activity and reports an
        // MRGSError immediately.
        MRGSApplication.getInstance().share(new MRGSShareTextOptions("second"), (shared, error) -> second.add(error));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(second.get(0) instanceof MRGSError);
        close(proxy);
        // Once the first share is closed, a new share is accepted and opens its chooser again.
        MRGSShareActivityProxy again = share("again", new ArrayList<>());
        assertNotNull(shadowOf(again).getNextStartedActivityForResult());
        close(again);
    }

    @Test
    public void aShareClosedWithNoChoiceReportsAnError() {
        List<Object> results = new ArrayList<>();
        close(share("Join me", results));
        assertEquals(1, results.size());
        assertTrue(results.get(0) instanceof MRGSError);
        // After the share ends, the receiver's static listener is reset to null.
        assertNull(MRGSShareBroadcastReceiver.shareResultListener);
    }

    /** Starts a share of the text through the SDK and creates the proxy activity that it launches. */
    private static MRGSShareActivityProxy share(String text, List<Object> results) {
        Robolectric.setupContentProvider(MRGSInitProvider.class);
        // Whichever of shared or error is non-null goes into the same list.
        MRGSApplication.getInstance().share(new MRGSShareTextOptions(text), (shared, error) -> results.add(shared != null ? shared : error));
        // share launches the proxy from the application context; building the activity from the
        // recorded intent and calling setup runs its lifecycle up to resumed.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(MRGSShareActivityProxy.class, started).setup().get();
    }

    /** Closes the proxy's chooser with no app chosen. */
    private static void close(MRGSShareActivityProxy proxy) {
        // A cancelled result with no data, sent without any chosen target being broadcast first.
        shadowOf(proxy).receiveResult(new Intent(Intent.ACTION_CHOOSER), Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storePollerFindsNoCountryWithoutBilling() throws Exception {
        Robolectric.setupContentProvider(MRGSInitProvider.class);
        games.my.mrgs.internal.store.StoreManager store = new games.my.mrgs.internal.store.StoreManager(RuntimeEnvironment.getApplication());
        store.onAppStarted();
        // Lets the poller run for about a second, then idles queued main-thread work before
        // stopping it.
        Thread.sleep(1_000);
        shadowOf(Looper.getMainLooper()).idle();
        store.onAppStopped();
        // With no billing service in the test environment, no Play Store country code is recorded.
        assertNull(DeviceUtils.getGPStoreCountryCode());
    }
}
