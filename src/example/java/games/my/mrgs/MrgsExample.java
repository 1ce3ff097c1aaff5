/*
 * Exercises the MRGS SDK on Robolectric against a GameServer whose host the SDK is pointed at
 * before it starts. The order matters: the init provider is set up, the host set, and the SDK
 * started with a server-data delegate, and only then is the game activity brought up. After that
 * the user, metric, social, tracker, config, device, share and log calls run. Callback results
 * land in AtomicReference holders polled with waitFor, and the run ends by stopping the activity
 * and printing every request line the server recorded.
 */
package games.my.mrgs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import games.my.mrgs.internal.MRGSInitProvider;
import games.my.mrgs.internal.MRGSShareActivityProxy;
import games.my.mrgs.internal.MRGSShareBroadcastReceiver;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.tracker.MRGSTracker;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.mrgs.GameServer;

/**
 * Plays the game scripts' part for the MRGS SDK: points it at the stand-in server, starts it,
 * calls each public job with sample input and prints what comes back. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class MrgsExample {

    /**
     * The same id and secret go both to GameServer.shared and to MRGServiceParams, and APP_ID also
     * appears in the custom event path waited on at the end.
     */
    static final String APP_ID = "1234";
    static final String APP_SECRET = "example-secret";

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The system creates the manifest's init provider when the app starts; Robolectric does so only on
        // first use, so it is started here as the system would.
        Robolectric.setupContentProvider(MRGSInitProvider.class);
        // The fifth argument is null here, where the MyGames example passes its client id.
        GameServer server = GameServer.shared(APP_ID, APP_SECRET, context.getPackageName(), "ANDROID", null);
        // The host is set before service() starts the SDK; every wait on server.received() below
        // depends on requests reaching this host.
        MRGService.getInstance().setHost(server.host());
        System.out.println("== setHost: " + server.host());

        MRGServiceParams params = MRGServiceParams.init(APP_ID, APP_SECRET, MRGSPlatform.ANDROID);
        params.setDebuggable(true);
        // Lambdas and anonymous classes can only capture effectively final locals, so callback
        // results are stored in AtomicReference holders that waitFor polls.
        AtomicReference<String> serverData = new AtomicReference<>();
        AtomicReference<String> banners = new AtomicReference<>();
        MRGService.service(context, params, null, new MRGSServerData.MRGSServerDataDelegate() {
            @Override
            public void loadServerDataDidFinished(MRGSMap map) {
                serverData.set(String.valueOf(map));
            }

            @Override
            public void loadPromoBannersDidFinished(MRGSMap map) {
                banners.set(String.valueOf(map));
            }
        });
        System.out.println("== service(context, params): initialized " + MRGService.getInstance().isInitialized());
        MRGService.service(context, APP_ID, APP_SECRET);
        System.out.println("== service(context, appId, secret) read MRGService.xml; a second start is only logged");

        // The activity is brought up only after the SDK has started. The received lines checked
        // below pair a request name or path with its status, as in applicationRun 200.
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        Activity activity = controller.get();
        waitFor(() -> server.received().contains("applicationRun 200"));
        System.out.println("== session: app active " + MRGService.getInstance().isAppActive()
                + ", current activity " + MRGService.getInstance().getCurrentActivity().getClass().getSimpleName());

        MRGSUsers users = MRGSUsers.getInstance();
        users.setUserId("player-1");
        users.setNickname("Ace");
        System.out.println("== users: id " + users.getCurrentUserId() + ", user " + users.getCurrentUser()
                + ", nickname " + users.getNickname());
        users.setEmail("ace@example.com");
        users.sendUserJsonData("{\"level\":7}");
        users.markUserAsCheater(1, 2, "speed hack");
        // Waits for both delegate callbacks, registered when service() was called, before either
        // value is printed.
        waitFor(() -> serverData.get() != null && banners.get() != null);
        System.out.println("== server data: " + serverData.get());
        System.out.println("== promo banners: " + banners.get());

        MRGSMetrics.addMetric(101, 1, 2, 3);
        MRGSMetrics.addMetric("level_up", 8);
        // The first JSON uses Google Play's product detail fields, where 990000 price micros is
        // 0.99; the second is the purchase record, followed by its signature.
        MRGSMetrics.addPurchase(MRGSPurchaseEvent.google(
                "{\"productId\":\"gems_100\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\",\"title\":\"Gems\"}",
                "{\"orderId\":\"GPA.1\",\"productId\":\"gems_100\",\"purchaseTime\":1,\"purchaseToken\":\"t\"}", "signature"));
        MRGSMetrics.addPurchase(MRGSPurchaseEvent.custom(
                MRGSRevenue.newBuilder("tx-1", "coins_10", 1.99f, "EUR").setTitle("Coins").build(), "web"));
        System.out.println("== metrics and purchase events queued");

        MRGSSocial.onLogin("vk");
        Bundle social = new Bundle();
        social.putString("social", "vk");
        social.putString("userId", "42");
        MRGSSocial.setUserInfo(social);

        MRGSTracker.setDefaultEventParameters(Collections.singletonMap("build", "example"));
        MRGSTracker.trackEvent("level_start", Collections.singletonMap("level", 3));
        MRGSTracker.trackAdRevenue("applovin", "max", 0.02, "USD");
        // TrackerUtils is called by reflection, with parameter types that must match its
        // declaration exactly; the double.class slot takes the boxed 0.05, and Method.invoke
        // unboxes it.
        callTrackerUtils("trackEvent", new Class<?>[]{String.class, String.class}, "level_end", "{\"level\":3}");
        callTrackerUtils("trackAdRevenue", new Class<?>[]{String.class, String.class, String.class, double.class, String.class},
                "applovin", "max", "USD", 0.05, "{\"ad_unit\":\"banner\"}");
        callTrackerUtils("setDefaultEventParameters", new Class<?>[]{String.class}, "{\"build\":\"example-2\"}");
        System.out.println("== social and tracker events queued");

        // No call here asks for the remote config; the wait only polls until getLatestConfig stops
        // returning null.
        waitFor(() -> MRGSRemoteConfig.getInstance().getLatestConfig() != null);
        System.out.println("== remote config: " + MRGSRemoteConfig.getInstance().getLatestConfig().getOriginalJson());

        AtomicReference<MRGSIntegrationCheckResult> integration = new AtomicReference<>();
        // checkIntegration reports through a callback, so its result is stored and waited for like
        // the others.
        MRGService.getInstance().checkIntegration(integration::set);
        waitFor(() -> integration.get() != null);
        System.out.println("== checkIntegration: " + integration.get().getStatus() + "\n" + integration.get().getCheckResult());

        MRGSDevice device = MRGSDevice.getInstance();
        System.out.println("== device: " + device.getName() + " " + device.getModel() + ", " + device.getSystemName()
                + " " + device.getSystemVersion() + ", screen " + device.getScreenWidth() + "x" + device.getScreenHeight()
                + ", language " + device.getLanguage() + ", country " + device.getCountry()
                + ", reachability " + device.getReachability() + ", android id " + device.getAndroidId());
        AtomicReference<String> geo = new AtomicReference<>();
        // The callback gets either info or an error and sets geo in both cases, so the wait also
        // ends on failure.
        device.getGeoIpInfo((info, error) -> geo.set(info != null
                ? info.getCountry() + "/" + info.getRegion() + "/" + info.getCity() : "error " + error));
        waitFor(() -> geo.get() != null);
        System.out.println("== GeoIP: " + geo.get());

        AtomicReference<String> shared = new AtomicReference<>();
        MRGSApplication.getInstance().share(new MRGSShareTextOptions("I cleared level 7, come and beat my score!"),
                (result, error) -> shared.set(result != null ? "chosen app " + result.getChosenTarget() : "error " + error));
        // The system opens the SDK's share screen and its chooser; Robolectric records the starts, so both are
        // created here, and the user's pick of a chat app is played as the chooser reports it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The proxy activity is built from the intent the share call started. Its own
        // started-for-result intent is the chooser, whose EXTRA_INTENT holds the text being
        // shared.
        ActivityController<MRGSShareActivityProxy> proxy = Robolectric.buildActivity(MRGSShareActivityProxy.class, started).setup();
        ShadowActivity.IntentForResult chooser = shadowOf(proxy.get()).getNextStartedActivityForResult();
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("== share: the chooser offers \"" + send.getStringExtra(Intent.EXTRA_TEXT) + "\"");
        // The receiver is handed the chosen component before the proxy receives RESULT_OK. The
        // proxy is then taken through pause, stop and destroy.
        new MRGSShareBroadcastReceiver().onReceive(context, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("com.example.chat", "com.example.chat.ShareActivity")));
        shadowOf(proxy.get()).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        proxy.pause().stop().destroy();
        waitFor(() -> shared.get() != null);
        System.out.println("== share: " + shared.get());

        MRGSLog.d("MrgsExample: a log line");
        MRGService.mmCookieSend(new String[]{"session=abc"});
        // A cancelled activity result is handed to the SDK with the request code shown and no data
        // intent.
        MRGService.onActivityResult(activity, 10012, Activity.RESULT_CANCELED, null);
        System.out.println("== log, cookies and onActivityResult handed on");

        // The cookie and cheater requests must have reached the server before the logout that
        // follows.
        waitFor(() -> server.received().contains("mmCookieSend 200") && server.received().contains("userCheater 200"));
        users.logoutCurrentUser();
        System.out.println("== logout: current user " + users.getCurrentUserId());
        // Pausing and stopping the only activity comes before the isAppActive print; the
        // applicationExit and custom event requests are then waited for.
        controller.pause().stop();
        System.out.println("== app stopped: active " + MRGService.getInstance().isAppActive());
        waitFor(() -> server.received().contains("applicationExit 200") && server.received().contains("/api/1234/event/custom/ 200"));
        // If a wait ran out, the list simply lacks those lines; nothing here reports it.
        List<String> received = server.received();
        System.out.println("== the stand-in server received " + received.size() + " requests:");
        for (String line : received) {
            System.out.println("   " + line);
        }
    }

    /**
     * getDeclaredMethod finds the method whatever its access, and setAccessible lets this package
     * invoke it. null is passed as the receiver, so invoke throws unless the method is static.
     */
    private static void callTrackerUtils(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = Class.forName("games.my.mrgs.tracker.TrackerUtils").getDeclaredMethod(name, types);
        method.setAccessible(true);
        method.invoke(null, args);
    }

    /** Runs the main looper (where the SDK posts its callbacks) until the condition holds, 20 s at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round, so one already true returns at once. Each
        // round runs due main-looper tasks, then sleeps 100 ms so background threads can progress.
        // After 200 rounds it returns without reporting anything.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
