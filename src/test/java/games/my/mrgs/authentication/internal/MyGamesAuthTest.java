/*
 * Exercises the MyGames sign-in flow of the authentication module end to end under Robolectric,
 * against a local GameServer built from the same auth params. Each test starts from setUp's fresh
 * module, wrapper instance and host activity, and then drives sign-in through the WebView dialog,
 * a Custom Tab, the subscription screen or a stored token. Results come back through callbacks
 * into AtomicReference holders and are awaited with waitFor or by idling the main looper. Shared
 * state crosses tests only through the SDK's singleton and the token and user files, which
 * restarted MyGamesImpl instances read back.
 */
package games.my.mrgs.authentication.internal;

import static games.my.mrgs.authentication.internal.MyGamesTestSupport.browse;
import static games.my.mrgs.authentication.internal.MyGamesTestSupport.into;
import static games.my.mrgs.authentication.internal.MyGamesTestSupport.userInto;
import static games.my.mrgs.authentication.internal.MyGamesTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayerActivity;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSIntegrationCheckResult;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAuthenticationError;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.R;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.MRGSMyGamesHubPage;
import games.my.mrgs.authentication.mygames.internal.MyGamesImpl;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;
import games.my.mrgs.authentication.mygames.internal.ui.CustomTabMainActivity;
import games.my.mrgs.authentication.mygames.internal.ui.subscription.MyGamesSubscriptionActivity;
import games.my.mrgs.authentication.mygames.internal.ui.MyGamesLoginController;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSModulesManager;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSFileManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import standin.mrgs.GameServer;

@RunWith(RobolectricTestRunner.class)
public class MyGamesAuthTest {

    /**
     * Client id "client-1" is the one the server is built for; the integration test shows that
     * "client-2" is reported as incorrect.
     */
    private final MRGSMyGamesAuthParams params = MRGSMyGamesAuthParams.init("client-1");
    private GameServer server;
    private MRGSAuthenticationModule module;
    private MRGSMyGames myGames;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // JUnit builds a new test instance per test, so these fields are reassigned every time and
        // setUp runs before each test.
        server = MyGamesTestSupport.server(params);
        module = MyGamesTestSupport.startModule(params);
        myGames = MRGSMyGames.getInstance();
        // setup() takes the activity through create, start and resume, so it can host dialog
        // fragments and start other activities.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    /** Opens the sign-in dialog and gives its WebView. */
    private WebView openDialog(AtomicReference<Object> result) {
        // The login callback stores either credentials or an error in the same reference, so
        // callers cast after checking which one they expect.
        myGames.login(activity, into(result));
        // Idling the main looper lets the fragment transaction commit, which findFragmentByTag
        // needs before it can see the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("MRGSMyGames");
        return dialog.getView().findViewById(R.id.webview);
    }

    /** Signs the named user in through the dialog. */
    private MRGSCredentials signIn(String name) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        WebView webView = openDialog(result);
        // The last loaded URL is the sign-in page the dialog opened; adding a login parameter and
        // passing it to browse yields the address that is then handed to the WebView client as the
        // page's next navigation.
        String success = browse(shadowOf(webView).getLastLoadedUrl() + "&login=" + name);
        // The client must claim the success address (return true); otherwise the WebView would
        // load it and the login callback would not fire.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, success));
        // Completion is asynchronous, so the helper polls until the callback has set a value.
        waitFor(() -> result.get() != null);
        return (MRGSCredentials) result.get();
    }

    private Object accessToken(MRGSAuthentication auth) throws Exception {
        AtomicReference<Object> token = new AtomicReference<>();
        // Stores the error when one is given, otherwise the token, so one reference carries either
        // outcome.
        auth.getAccessToken((t, e) -> token.set(e != null ? e : t));
        waitFor(() -> token.get() != null);
        return token.get();
    }

    private void storeToken(String accessToken, String refreshToken, long expiration) {
        // Deletes the saved user file before saving; the default storage written here is the one a
        // later newMyGames instance reads its token from.
        new File(MRGSFileManager.getAuthPath(), "mygames.user.dat").delete();
        AccessTokenStorage.createMyGamesStorageDefault().save(AuthToken.builder("mygames")
                .withAccessToken(accessToken).withTokenSecret(refreshToken).withExpirationDate(expiration).build());
    }

    private MyGamesImpl newMyGames() {
        // Builds a second instance with the same app id and key as the wrapper's, so it sees the
        // same stored token and user files, as after an app restart.
        return new MyGamesImpl(MyGamesTestSupport.APP_ID, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS), params);
    }

    @Test
    public void setUpFromParamsOrTheXmlSection() {
        // The wrapper's host must match the params it was started with.
        assertEquals(params.getHost(), ((MyGamesWrapper) myGames).getHost());
        assertTrue(MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class).getIntegrationResult()
                .contains("isInitialized: true"));
        // An empty first map leaves only the "MyGames" section, so the params are taken from its
        // clientId, host and devEnvironmentEnabled entries.
        MRGSMyGamesAuthParams fromXml = AuthUtils.findMyGamesParams(Collections.emptyMap(), Collections.singletonMap("MyGames",
                new JSONObject(Map.of("enable", true, "clientId", "client-2", "host", "example.org", "devEnvironmentEnabled", true))));
        assertEquals("MRGSMyGamesAuthParams{clientId='client-2', host=example.org, isDevEnvironment=true}", fromXml.toString());
        // A section with enable set to false yields no params at all, whatever clientId it holds.
        assertNull(AuthUtils.parseMyGamesAuth(new JSONObject(Map.of("enable", false, "clientId", "client-2"))));
    }

    @Test
    public void loginInTheDialogGivesTheUserAndKeepsTheToken() throws Exception {
        // Nothing is stored at the start, so the instance begins logged out.
        assertFalse(myGames.isLoggedIn());
        MRGSCredentials credentials = signIn("ace");
        assertEquals("ace", credentials.getUser().getNickName());
        assertEquals(credentials.getUser().getUserId(), credentials.getUserId());
        assertTrue(myGames.isLoggedIn());
        // A successful sign-in removes the dialog fragment from the activity.
        assertNull(activity.getFragmentManager().findFragmentByTag("MRGSMyGames"));
        // The token is persisted under the "mygames" key, and getAccessToken returns that same
        // token.
        MRGSAccessToken stored = AccessTokenStorage.createMyGamesStorageDefault().readToken("mygames");
        assertEquals(credentials.getAccessToken().getAccessToken(), stored.getAccessToken());
        assertEquals(credentials.getAccessToken().getAccessToken(), ((MRGSAccessToken) accessToken(myGames)).getAccessToken());
    }

    @Test
    public void nicknameWithAnAmpersandComesBackWhole() throws Exception {
        // The percent-encoded ampersand must be decoded only after the redirect is split into
        // parameters; decoding first would cut the name at "tom".
        assertEquals("tom&jerry", signIn("tom%26jerry").getUser().getNickName());
    }

    @Test
    public void loginInACustomTabReturnsThroughTheAppScheme() throws Exception {
        // With a Custom Tabs browser installed, login starts CustomTabMainActivity instead of
        // showing the dialog.
        MyGamesTestSupport.installCustomTabsBrowser(activity);
        AtomicReference<Object> result = new AtomicReference<>();
        myGames.login(activity, into(result));
        Intent host = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomTabMainActivity.class.getName(), host.getComponent().getClassName());
        try (ActivityController<CustomTabMainActivity> tabHost = Robolectric.buildActivity(CustomTabMainActivity.class, host).setup()) {
            // The tab host launches the browser for a result, and the intent is pinned to the
            // installed browser's package.
            Intent tab = shadowOf(tabHost.get()).getNextStartedActivityForResult().intent;
            assertEquals("com.example.browser", tab.getPackage());
            String back = browse(tab.getDataString() + "&login=bob");
            // The final redirect uses the app's package name as its scheme, which is how the
            // browser hands control back to the app.
            assertTrue(back, back.startsWith(activity.getPackageName() + "://"));
            // Delivering the redirect as a new intent to the host completes the login, and the
            // host then finishes itself.
            tabHost.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(back)));
            waitFor(() -> result.get() != null);
            assertEquals("bob", ((MRGSCredentials) result.get()).getUser().getNickName());
            assertTrue(tabHost.get().isFinishing());
        }
    }

    @Test
    public void closedDialogOrTabCancelsTheLogin() throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        openDialog(result);
        ((DialogFragment) activity.getFragmentManager().findFragmentByTag("MRGSMyGames")).getDialog().onBackPressed();
        waitFor(() -> result.get() != null);
        assertEquals(MRGSAuthenticationError.USER_CANCELED.code, ((MRGSError) result.get()).getErrorCode());

        result.set(null);
        // These extras mirror what login puts in the host's params: a result receiver, the browser
        // package and an empty sign-up exclusion list.
        Bundle extras = new Bundle();
        extras.putParcelable("LOGIN_RESULT_RECEIVER_KEY", receiverInto(result));
        extras.putString("browser_package", "com.example.browser");
        extras.putStringArrayList("signup_exclude", new java.util.ArrayList<>());
        Intent intent = new Intent(activity, CustomTabMainActivity.class).putExtra(CustomTabMainActivity.EXTRA_PARAMS, extras);
        try (ActivityController<CustomTabMainActivity> tabHost = Robolectric.buildActivity(CustomTabMainActivity.class, intent).setup()) {
            Intent tab = shadowOf(tabHost.get()).getNextStartedActivityForResult().intent;
            // A RESULT_CANCELED from the browser activity counts as the user closing the tab.
            shadowOf(tabHost.get()).receiveResult(tab, Activity.RESULT_CANCELED, null);
            // The receiver posts to the main looper, so the clock is moved forward 100 ms to let
            // posted or delayed work run before asserting.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            assertEquals(MRGSAuthenticationError.USER_CANCELED.code, ((MRGSError) result.get()).getErrorCode());
            assertTrue(tabHost.get().isFinishing());
        }
    }

    private static ResultReceiver receiverInto(AtomicReference<Object> result) {
        // The handler is on the main looper, so onReceiveResult runs only when the test idles that
        // looper.
        return new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle data) {
                Object token = data.getParcelable("LOGIN_RESPONSE");
                // A success bundle carries "LOGIN_RESPONSE"; when that is absent, the error under
                // "LOGIN_ERROR_KEY" is stored instead.
                result.set(token != null ? token : data.getParcelable("LOGIN_ERROR_KEY"));
            }
        };
    }

    @Test
    public void redirectIsParsedIntoTokenAndUserOrAnError() {
        AtomicReference<Object> result = new AtomicReference<>();
        Bundle extras = new Bundle();
        extras.putParcelable("LOGIN_RESULT_RECEIVER_KEY", receiverInto(result));
        // "42" is the state saved for the request; each redirect's state parameter is checked
        // against it.
        extras.putString("saved_url_sate", "42");
        MyGamesLoginController controller = new MyGamesLoginController(() -> { }, extras);
        String base = "https://localhost/pub/mygamesloginsuccess.php?";
        // An address that is not the success page returns false, so the WebView goes on loading
        // it.
        assertFalse(controller.shouldOverrideUrlLoading("https://localhost/oauth2/?state=42"));

        // Example: expires_in=60 becomes an absolute expiration of MRGS.timeUnix() + 60, checked
        // below with a 2-second tolerance.
        assertTrue(controller.shouldOverrideUrlLoading(base + "state=42&access_token=a1&refresh_token=r1&expires_in=60&user[user_id]=7"));
        shadowOf(Looper.getMainLooper()).idle();
        AuthToken token = (AuthToken) result.get();
        assertEquals("a1", token.getAccessToken());
        assertEquals("r1", token.getTokenSecret());
        assertEquals(MRGS.timeUnix() + 60, token.getExpirationDate(), 2);

        // Each row pairs a success-page query with the error text expected: state 41 against 42, a
        // provider error, no refresh_token, and no expires_in.
        String[][] failures = {
                {"state=41&access_token=a1&refresh_token=r1&expires_in=60", "State 41 does not match original 42"},
                {"state=42&error=access_denied", "access_denied"},
                {"state=42&access_token=a1&expires_in=60", "Can not find refresh token in response"},
                {"state=42&access_token=a1&refresh_token=r1", "Can not find expires_in in response"}};
        for (String[] failure : failures) {
            // Failing redirects are still claimed (true), so the WebView never loads the success
            // page itself.
            assertTrue(controller.shouldOverrideUrlLoading(base + failure[0]));
            // Every failure reaches the receiver through the main looper, so it is idled before
            // each check.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(failure[1], ((MRGSError) result.get()).getErrorText());
        }
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        signIn("carl");
        // Logout clears the in-memory session and the stored token.
        myGames.logout();
        assertFalse(myGames.isLoggedIn());
        assertNull(AccessTokenStorage.createMyGamesStorageDefault().readToken("mygames"));
        assertEquals(MRGSAuthenticationError.NOT_LOGGED_IN.code, ((MRGSError) accessToken(myGames)).getErrorCode());
        AtomicReference<Object> user = new AtomicReference<>();
        // getCurrentUser is asserted without waiting, so when logged out its error arrives before
        // the call returns.
        myGames.getCurrentUser(userInto(user));
        assertEquals(MRGSAuthenticationError.NOT_LOGGED_IN.code, ((MRGSError) user.get()).getErrorCode());
        AtomicReference<Object> subscribed = new AtomicReference<>();
        // isSubscribed reports false together with NOT_LOGGED_IN, so e is non-null here.
        myGames.isSubscribed((yes, e) -> subscribed.set(Arrays.asList(yes, e.getErrorCode())));
        waitFor(() -> subscribed.get() != null);
        assertEquals(Arrays.asList(false, MRGSAuthenticationError.NOT_LOGGED_IN.code), subscribed.get());
    }

    @Test
    public void tokenNearExpiryIsRefreshed() throws Exception {
        long now = MRGS.timeUnix();
        // An expiration of 0 is not treated as expired, while one second in the past is.
        assertFalse(AuthUtils.isExpired(AuthToken.builder("mygames").withExpirationDate(0).build()));
        assertTrue(AuthUtils.isExpired(AuthToken.builder("mygames").withExpirationDate(now - 1).build()));
        // 300 seconds left counts as almost expired and 400 does not, so the threshold lies
        // between them.
        assertTrue(AuthUtils.isAlmostExpired(AuthToken.builder("mygames").withExpirationDate(now + 300).build()));
        assertFalse(AuthUtils.isAlmostExpired(AuthToken.builder("mygames").withExpirationDate(now + 400).build()));

        MRGSCredentials credentials = signIn("dana");
        String first = credentials.getAccessToken().getAccessToken();
        // Saving the signed-in token with 100 seconds left makes it almost expired for the new
        // instance.
        storeToken(first, credentials.getAccessToken().getTokenSecret(), now + 100);
        MyGamesImpl restarted = newMyGames();
        // getAccessToken on the restarted instance refreshes first; the new token differs, expires
        // more than 3000 seconds out and replaces the stored one.
        MRGSAccessToken refreshed = (MRGSAccessToken) accessToken(restarted);
        assertNotEquals(first, refreshed.getAccessToken());
        assertTrue(refreshed.getExpirationDate() > now + 3000);
        assertEquals(refreshed.getAccessToken(), AccessTokenStorage.createMyGamesStorageDefault().readToken("mygames").getAccessToken());
    }

    @Test
    public void failedRefreshLogsOutAndTellsTheListenerOnce() throws Exception {
        // The server does not know this refresh token, so the refresh triggered by the near expiry
        // fails.
        storeToken("stale", "unknown-refresh-token", MRGS.timeUnix() + 100);
        MyGamesImpl restarted = newMyGames();
        AtomicInteger told = new AtomicInteger();
        restarted.setOnExternalLogoutListener(socialId -> told.incrementAndGet());
        // The server's error text passes through to the getAccessToken callback.
        assertEquals("invalid refresh token", ((MRGSError) accessToken(restarted)).getErrorText());
        waitFor(() -> told.get() > 0);
        // The external-logout listener fires exactly once for the failed refresh, and the instance
        // ends up logged out.
        assertEquals(1, told.get());
        assertFalse(restarted.isLoggedIn());
    }

    @Test
    public void currentUserComesFromMemoryTheFileOrTheServer() throws Exception {
        MRGSCredentials credentials = signIn("erin");
        AtomicReference<Object> user = new AtomicReference<>();
        // Right after sign-in the user is served from memory and equals the one in the
        // credentials.
        myGames.getCurrentUser(userInto(user));
        assertEquals(credentials.getUser(), user.get());

        // A new instance has no user in memory and reads the saved user file, setting the social
        // id to "mygames".
        MyGamesImpl fromFile = newMyGames();
        user.set(null);
        fromFile.getCurrentUser(userInto(user));
        waitFor(() -> user.get() != null);
        assertEquals("erin", ((MRGSUser) user.get()).getNickName());
        assertEquals("mygames", ((MRGSUser) user.get()).getSocialId());

        // With the user file gone, the user must be fetched from the server using the stored
        // token.
        new File(MRGSFileManager.getAuthPath(), "mygames.user.dat").delete();
        MyGamesImpl fromServer = newMyGames();
        user.set(null);
        fromServer.getCurrentUser(userInto(user));
        waitFor(() -> user.get() != null);
        assertEquals(credentials.getUser().getUserId(), ((MRGSUser) user.get()).getUserId());
    }

    @Test
    public void avatarIsNotAvailableForMyGames() throws Exception {
        MRGSCredentials credentials = signIn("finn");
        AtomicReference<MRGSError> error = new AtomicReference<>();
        // getUserAvatar is not supported for this provider; the error is checked straight after
        // the call without waiting.
        myGames.getUserAvatar(credentials.getUser(), new games.my.mrgs.authentication.MRGSAvatarCallback() {
            @Override
            public void onSuccess(android.graphics.Bitmap avatar) {
            }

            @Override
            public void onError(MRGSError e) {
                error.set(e);
            }
        });
        assertEquals(MRGSAuthenticationError.NOT_AVAILABLE.code, error.get().getErrorCode());
        assertEquals("mygames", credentials.getAccessToken().getSocialId());
    }

    @Test
    public void loginPageOptionsShapeTheSignInAddress() throws Exception {
        // These options are read when the sign-in address is built, so they must be set before the
        // dialog opens.
        myGames.setPrimaryNetwork("ok");
        myGames.setExcludedNetworks(Collections.singletonList("vk"));
        myGames.setIgnoreCachedSession(true);
        // MRGSConfig.from is private, so it is invoked by reflection to feed a config with
        // mygamesLocale 1.
        Method from = MRGSConfig.class.getDeclaredMethod("from", JSONObject.class);
        from.setAccessible(true);
        module.onConfigUpdated((MRGSConfig) from.invoke(null, new JSONObject("{\"mygamesLocale\":1}")));
        Uri page = Uri.parse(shadowOf(openDialog(new AtomicReference<>())).getLastLoadedUrl());
        assertEquals("ok", page.getQueryParameter("show_auth_btn"));
        // The excluded list holds the configured "vk" plus "g" and "fb", which the SDK adds
        // without the test asking for them.
        assertEquals(new java.util.HashSet<>(Arrays.asList("vk", "g", "fb")),
                new java.util.HashSet<>(Arrays.asList(page.getQueryParameter("signup_exclude").split(","))));
        assertEquals("1", page.getQueryParameter("ignore_current_session"));
        // mygamesLocale 1 maps to the "en_US" lang parameter.
        assertEquals("en_US", page.getQueryParameter("lang"));

        // Hiding brand occurrences disables social sign-up and sets show_auth_btn to "false",
        // overriding the primary network set above.
        myGames.setHideBrandOccurrences(true);
        page = Uri.parse(shadowOf(openDialog(new AtomicReference<>())).getLastLoadedUrl());
        assertEquals("false", page.getQueryParameter("signup_social"));
        assertEquals("false", page.getQueryParameter("show_auth_btn"));
    }

    @Test
    public void subscriptionSignsTheUserInOnceThePageConfirms() throws Exception {
        AtomicReference<MRGSError> failed = new AtomicReference<>();
        // With no WebView package reported, subscribe fails early with "WebView is not available."
        // through the error callback.
        ShadowWebView.setCurrentWebViewPackage(null);
        myGames.subscribe(activity, failed::set);
        waitFor(() -> failed.get() != null);
        assertEquals("WebView is not available.", failed.get().getErrorText());

        AtomicReference<MRGSCredentials> subscribed = new AtomicReference<>();
        myGames.setOnSubscriptionListener(subscribed::set);
        ShadowWebView.setCurrentWebViewPackage(new PackageInfo());
        // The email given here reaches the subscription page as its email query parameter.
        myGames.subscribe(activity, "gus@example.com");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        try (ActivityController<MyGamesSubscriptionActivity> screen = Robolectric.buildActivity(
                MyGamesSubscriptionActivity.class, shadowOf(activity).getNextStartedActivity()).setup()) {
            WebView page = screen.get().findViewById(R.id.web_view);
            Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
            assertEquals("gus@example.com", url.getQueryParameter("email"));
            // Requesting the page's address on the server with subscribe=1 marks the subscription
            // confirmed there, as the user finishing the page would.
            browse("https://" + server.host() + url.getPath() + "?" + url.getEncodedQuery() + "&subscribe=1");
            // The page exposes a JavaScript interface named "MRGS"; its method is private, so it
            // is called by reflection to simulate the Continue button.
            Object bridge = shadowOf(page).getJavascriptInterface("MRGS");
            Method pressed = bridge.getClass().getDeclaredMethod("onContinuePressed");
            pressed.setAccessible(true);
            pressed.invoke(bridge);
            waitFor(() -> subscribed.get() != null);
        }
        // The subscription listener receives credentials whose nickname is the email, and the user
        // is then signed in and subscribed.
        assertEquals("gus@example.com", subscribed.get().getUser().getNickName());
        assertTrue(myGames.isLoggedIn());
        AtomicReference<Object> isSubscribed = new AtomicReference<>();
        myGames.isSubscribed((yes, e) -> isSubscribed.set(e != null ? e : yes));
        waitFor(() -> isSubscribed.get() != null);
        assertEquals(true, isSubscribed.get());
    }

    @Test
    public void sessionConfirmedWhileAwayIsRestoredAtStart() throws Exception {
        // A pending session saved under this user-defaults key, with a current timestamp and 0
        // attempts, stands for a subscription started before the app was closed.
        JSONObject session = new JSONObject().put("token", "device-session-1").put("timestamp", MRGS.timeUnix()).put("attempts", 0);
        MRGS.setUserDefaults("games.my.mrgs.auth.mygames.session_token", session.toString());
        // The session is confirmed on the server before the module restarts, so the check made at
        // app start finds it done.
        browse("https://" + server.host() + "/subscription/?client_id=client-1&session_token=device-session-1&email=hal@example.com&subscribe=1");
        module = MyGamesTestSupport.startModule(params);
        // onAppStart checks the saved session and signs the user in without any UI.
        module.onAppStart(activity);
        waitFor(myGames::isLoggedIn);
        assertTrue(myGames.isLoggedIn());
    }

    @Test
    public void hubOpensTheSignedHubAddress() throws Exception {
        signIn("ivy");
        // The nickname holds an ampersand to show that it is escaped in the hub address and comes
        // back whole.
        MRGSUsers.getInstance().setNickname("tom&jerry");
        myGames.openHub(new MRGSMyGamesHubPage(Collections.singletonMap("page", "news")));
        // The hub is started from the application context, hence FLAG_ACTIVITY_NEW_TASK on the
        // intent.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent hub = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, hub.getAction());
        assertTrue((hub.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Uri url = hub.getData();
        assertEquals("/pub/mygamesHub.php", url.getPath());
        // The page map's entries are joined as key=value into the single "path" parameter.
        assertEquals("page=news", url.getQueryParameter("path"));
        assertEquals(MyGamesTestSupport.APP_ID, url.getQueryParameter("appId"));
        assertEquals("tom&jerry", url.getQueryParameter("nickname"));
        // The hash is checked only for shape: 32 lowercase hex characters.
        assertTrue(url.getQueryParameter("hash").matches("[0-9a-f]{32}"));
    }

    @Test
    public void integrationCheckThroughTheServerFindsAWrongClientId() throws Exception {
        // The SDK's modules set up as its start sets them up, here with a client id that the server
        // does not know for this app.
        MRGServiceParams serviceParams = MRGServiceParams.init(MyGamesTestSupport.APP_ID, MyGamesTestSupport.APP_SECRET, MRGSPlatform.ANDROID);
        serviceParams.setDebuggable(true);
        // "client-2" is not the id the server holds for this app, so the check run through the
        // server must flag it.
        Map initParams = Collections.singletonMap(MRGSMyGamesAuthParams.class, MRGSMyGamesAuthParams.init("client-2"));
        MRGSModulesManager modules = new MRGSModulesManager();
        // Modules are set up the way SDK start sets them up, so the integration check sees the
        // MyGames module with these params.
        modules.initModules(MRGService.getInstance(), serviceParams, initParams, Collections.emptyMap());
        AtomicReference<MRGSIntegrationCheckResult> result = new AtomicReference<>();
        MRGSIntegrationCheck.getInstance().checkIntegration(serviceParams, modules, result::set);
        MyGamesTestSupport.waitFor(() -> result.get() != null);
        assertTrue(result.get().getCheckResult().contains("isMyGamesClientIdValid: false"));
        assertTrue(result.get().getCheckResult().contains("MyGames client id is incorrect"));
    }

    @Test
    public void tokenStorageRoundTripAndOldFormat() {
        AccessTokenStorage storage = AccessTokenStorage.createMyGamesStorageDefault();
        Map<String, Object> extra = new HashMap<>();
        extra.put("region", "eu");
        // Scopes and optional params must survive a save and read along with the token fields.
        storage.save(AuthToken.builder("mygames").withAccessToken("a1").withTokenSecret("r1").withExpirationDate(99)
                .withGrantedScopes(Arrays.asList("profile", "email")).withOptionalParams(extra).build());
        MRGSAccessToken token = storage.readToken("mygames");
        assertEquals(Arrays.asList("a1", "r1", 99L, Arrays.asList("profile", "email"), "eu"), Arrays.asList(token.getAccessToken(),
                token.getTokenSecret(), token.getExpirationDate(), token.getGrantedScopes(), token.optionalParams().optString("region")));

        // A token in the older Parcel layout: access token, secret, expiration, an int 1, then the
        // scope list, in that order.
        Parcel old = Parcel.obtain();
        old.writeString("old-token1");
        old.writeString("r0");
        old.writeLong(77);
        old.writeInt(1);
        old.writeStringList(Collections.singletonList("profile"));
        String key = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
        // The bytes are encoded with the same key MyGamesImpl is built with and written to
        // "mygames.dat", where readToken also looks.
        MRGSFileManager.writeFile(MRGS.encode(old.marshall(), key.getBytes()), new File(MRGSFileManager.getAuthPath(), "mygames.dat"));
        old.recycle();
        token = storage.readToken("mygames");
        // The older layout carries no social id, yet the token read back reports "mygames".
        assertEquals(Arrays.asList("old-token1", "r0", 77L, "mygames"),
                Arrays.asList(token.getAccessToken(), token.getTokenSecret(), token.getExpirationDate(), token.getSocialId()));
    }
}
