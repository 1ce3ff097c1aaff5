/*
 * Drives the SDK's public calls against a local game server and checks the server's log of handled
 * requests, each entry a name and a status such as "userLogin 200". Static state holds the server
 * and the delegate's latest results across tests. Each test gets a new activity, which `tearDown`
 * pauses, stops and destroys. Asynchronous results are polled with `waitFor`, and `sent` pairs an
 * action with the log entry it should add.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import games.my.mrgs.internal.MRGSInitProvider;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.tracker.MRGSTracker;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.mrgs.GameServer;

/**
 * Each public job of the SDK, called as the game does, answered by the stand-in server. The SDK
 * starts once for the whole run, as in a game process.
 */
@RunWith(RobolectricTestRunner.class)
public class MRGServiceJobsTest {

    /**
     * This id also appears in the request paths the tests match, such as
     * "/api/1234/event/custom/".
     */
    static final String APP_ID = "1234";
    static final String APP_SECRET = "test-secret";
    /**
     * Created on the first `startApp` call; its null check is what limits the SDK start to once.
     */
    static GameServer server;
    /**
     * The delegate stores the latest server data and banners here, and tests read them by polling
     * through `waitFor`.
     */
    static final AtomicReference<MRGSMap> serverData = new AtomicReference<>();
    static final AtomicReference<MRGSMap> banners = new AtomicReference<>();

    private ActivityController<UnityPlayerActivity> controller;

    /** Starts the stand-in server and the SDK once; every test gets the app context and a started activity. */
    static ActivityController<UnityPlayerActivity> startApp() throws Exception {
        // The init provider is set up on every call, before the once-only SDK start below.
        Robolectric.setupContentProvider(MRGSInitProvider.class);
        if (server == null) {
            server = GameServer.shared(APP_ID, APP_SECRET, RuntimeEnvironment.getApplication().getPackageName(), "ANDROID", null);
            // The host is pointed at the local server before `service()` starts, so the SDK's
            // requests go there.
            MRGService.getInstance().setHost(server.host());
            MRGServiceParams params = MRGServiceParams.init(APP_ID, APP_SECRET, MRGSPlatform.ANDROID);
            params.setDebuggable(true);
            MRGService.service(RuntimeEnvironment.getApplication(), params, null, new MRGSServerData.MRGSServerDataDelegate() {
                @Override
                public void loadServerDataDidFinished(MRGSMap map) {
                    serverData.set(map);
                }

                @Override
                public void loadPromoBannersDidFinished(MRGSMap map) {
                    banners.set(map);
                }
            });
        }
        // A new started player activity for each test.
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of idling the main looper and sleeping 100 ms, about 20 seconds. It
        // returns without failing, so callers assert on their own afterward.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /** Runs the action and waits until the server has handled one more request named by line. */
    static boolean sent(String line, Runnable action) throws InterruptedException {
        // Counts the entry before the action, so earlier matching requests don't count. A match
        // must be exact, status included.
        final long before = count(line);
        action.run();
        waitFor(() -> count(line) > before);
        return count(line) > before;
    }

    private static long count(String line) {
        return server.received().stream().filter(line::equals).count();
    }

    @Before
    public void setUp() throws Exception {
        controller = startApp();
    }

    @After
    public void tearDown() {
        // The activity must still be resumed here, which is why the tests that stop it resume it
        // again at the end.
        controller.pause().stop().destroy();
    }

    @Test
    public void startCountsASessionWithTheServer() throws Exception {
        assertTrue(MRGService.getInstance().isInitialized());
        assertTrue(MRGService.getInstance().isAppActive());
        // Stopping the activity sends applicationExit and marks the app inactive; restarting and
        // resuming it sends applicationRun.
        assertTrue(sent("applicationExit 200", () -> controller.pause().stop()));
        assertFalse(MRGService.getInstance().isAppActive());
        assertTrue(sent("applicationRun 200", () -> controller.restart().resume()));
    }

    @Test
    public void sessionSecondsAddUpAcrossStartAndStop() throws Exception {
        // Both session counters are read before a wait of just over 2 seconds. Stopping must then
        // add at least 2 to each.
        int all = MRGS.getUserDefaults("allSessionKey", 0);
        int today = MRGS.getUserDefaults("todaySessionKey", 0);
        Thread.sleep(2_100);
        controller.pause().stop();
        assertTrue(MRGS.getUserDefaults("allSessionKey", 0) >= all + 2);
        assertTrue(MRGS.getUserDefaults("todaySessionKey", 0) >= today + 2);
        // Resuming the activity again leaves it ready for the pause in `tearDown`.
        controller.restart().resume();
    }

    @Test
    public void usersLogInAndOut() throws Exception {
        MRGSUsers users = MRGSUsers.getInstance();
        // Setting a user id logs the user in, and each later call for that user makes its own
        // request.
        assertTrue(sent("userLogin 200", () -> users.setUserId("player-7")));
        assertEquals("player-7", users.getCurrentUser().getUserId());
        users.setNickname("Ace");
        assertEquals("Ace", users.getNickname());
        assertTrue(sent("/api/1234/email/add/ 200", () -> users.setEmail("ace@example.com")));
        assertTrue(sent("userJsonData 200", () -> users.sendUserJsonData("{\"level\":7}")));
        assertTrue(sent("userCheater 200", () -> users.markUserAsCheater(1, 2)));
        users.logoutCurrentUser();
        // Logging out clears the current user id.
        assertNull(users.getCurrentUserId());
    }

    @Test
    public void serverDataAndBannersReachTheDelegate() throws Exception {
        MRGSUsers.getInstance().setUserId("player-8");
        // Waits for server data that carries the new user id, since data loaded for an earlier
        // user may already be stored.
        waitFor(() -> serverData.get() != null && "player-8".equals(serverData.get().get("userId")));
        assertEquals("player-8", serverData.get().get("userId"));
        waitFor(() -> banners.get() != null);
        assertNotNull(banners.get().get("banners"));
    }

    @Test
    public void metricsAndPurchasesAreSent() throws Exception {
        // Requires at least one new metrics request; how many metrics go into each request is not
        // fixed here.
        assertTrue(sent("/api/1234/event/metrics/add/ 200", () -> {
            for (int i = 0; i < 5; i++) {
                MRGSMetrics.addMetric("level_" + i, i);
            }
        }));
        // A Google purchase built from the product JSON, the purchase JSON and a signature leads
        // to a receipt check. A custom revenue leads to a payments notification.
        assertTrue(sent("BankCheckReceipt 200", () -> MRGSMetrics.addPurchase(MRGSPurchaseEvent.google(
                "{\"productId\":\"gems\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}",
                "{\"orderId\":\"GPA.7\",\"productId\":\"gems\"}", "signature"))));
        assertTrue(sent("/api/1234/payments/notify 200", () -> MRGSMetrics.addPurchase(MRGSPurchaseEvent.custom(
                MRGSRevenue.newBuilder("tx-7", "coins", 1.5f, "EUR").build()))));
    }

    @Test
    public void socialEventsAndCookiesAreSent() throws Exception {
        // Social login, user info and cookies each lead to their own request.
        assertTrue(sent("socialLogin 200", () -> MRGSSocial.onLogin("vk")));
        Bundle user = new Bundle();
        user.putString("userId", "42");
        assertTrue(sent("socialUser 200", () -> MRGSSocial.setUserInfo(user)));
        assertTrue(sent("mmCookieSend 200", () -> MRGService.mmCookieSend(new String[]{"a=b"})));
    }

    @Test
    public void trackerSendsABatchOfTwentyEvents() throws Exception {
        // Twenty tracked events must produce at least one custom event request.
        assertTrue(sent("/api/1234/event/custom/ 200", () -> {
            for (int i = 0; i < 20; i++) {
                MRGSTracker.trackEvent("level_start", Collections.singletonMap("level", i));
            }
        }));
    }

    @Test
    public void remoteConfigComesFromTheServer() throws Exception {
        waitFor(() -> MRGSRemoteConfig.getInstance().getLatestConfig() != null);
        // The remote config is loaded without being asked for, and its raw JSON contains the app's
        // package name.
        assertTrue(MRGSRemoteConfig.getInstance().getLatestConfig().getOriginalJson().contains("com.jalrorel.spacearena"));
    }

    @Test
    public void integrationCheckPassesThenFailsOnASecondStart() throws Exception {
        AtomicReference<MRGSIntegrationCheckResult> result = new AtomicReference<>();
        MRGService.getInstance().checkIntegration(result::set);
        waitFor(() -> result.get() != null);
        assertEquals(MRGSIntegrationCheckResult.Status.PASSED, result.get().getStatus());

        // A second call to `service()` makes the next integration check fail with a message naming
        // the repeated call.
        MRGService.service(RuntimeEnvironment.getApplication(), APP_ID, APP_SECRET);
        result.set(null);
        MRGService.getInstance().checkIntegration(result::set);
        waitFor(() -> result.get() != null);
        assertEquals(MRGSIntegrationCheckResult.Status.FAILED, result.get().getStatus());
        assertTrue(result.get().getCheckResult().contains("called more than once"));
    }

    @Test
    public void deviceInfoAndGeoIp() throws Exception {
        MRGSDevice device = MRGSDevice.getInstance();
        assertTrue(device.getReachability() > 0);
        assertEquals("Android", device.getSystemName());
        AtomicReference<String> country = new AtomicReference<>();
        // The callback stores either the country or the error as text, so the wait ends on both
        // outcomes and a failure shows in the assertion.
        device.getGeoIpInfo((info, error) -> country.set(info != null ? info.getCountry() : String.valueOf(error)));
        waitFor(() -> country.get() != null);
        assertEquals("ZZ", country.get());
        AtomicReference<String> openUdid = new AtomicReference<>();
        device.getOpenUDID(openUdid::set);
        waitFor(() -> openUdid.get() != null);
        assertFalse(openUdid.get().isEmpty());
    }

    @Test
    public void activityResultReachesTheAccountChooser() throws Exception {
        Activity activity = controller.get();
        AtomicReference<String> account = new AtomicReference<>();
        MRGSDevice.getInstance().getGoogleAccountAsync(activity, account::set);
        // The account name sent through `onActivityResult` reaches the chooser callback before the
        // call returns, since nothing is awaited.
        MRGService.onActivityResult(activity, 10012, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ace@example.com"));
        assertEquals("ace@example.com", account.get());
    }
}
