/*
 * Each step hands its result to the next. The sign-in URL read from the dialog's WebView is
 * fetched with MyGamesTestSupport.browse, and the redirect it returns is fed to that WebView's
 * client. The subscription page is fetched the same way before its JavaScript bridge is called,
 * and the Custom Tab's URL is browsed and the return URL delivered to the tab host as a new
 * intent. Callback results land in AtomicReference holders, are awaited with
 * MyGamesTestSupport.waitFor, and are reset to null before a repeated call.
 */
package games.my.mrgs.authentication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayerActivity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSIntegrationCheckResult;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.MRGSMyGamesHubPage;
import games.my.mrgs.authentication.internal.MyGamesTestSupport;
import games.my.mrgs.authentication.mygames.internal.ui.CustomTabMainActivity;
import games.my.mrgs.authentication.mygames.internal.ui.subscription.MyGamesSubscriptionActivity;
import games.my.mrgs.internal.MRGSInitProvider;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import standin.mrgs.GameServer;

/**
 * Plays the game scripts' part for MyGames sign-in: sets the module up against the stand-in
 * server, signs a user in through the WebView dialog and through a Custom Tab, and calls each job,
 * printing what comes back. The user's part (typing a name into the sign-in page, pressing
 * Subscribe) and the browser's part (following the page's redirects) are played here too, since
 * Robolectric's WebView loads no pages. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class MyGamesAuthExample {

    static final String APP_ID = "1234";

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The SDK's start, as the game makes it, with the MyGames module's params: the SDK's host and
        // the sign-in pages' host are the stand-in server's.
        Robolectric.setupContentProvider(MRGSInitProvider.class);
        // The client id given here also goes to GameServer.shared. The sign-in host is built from
        // the same server host with an https scheme and an /oauth2/ path.
        MRGSMyGamesAuthParams auth = MRGSMyGamesAuthParams.init("client-1");
        GameServer server = GameServer.shared(APP_ID, "example-secret", context.getPackageName(), "ANDROID", auth.getClientId());
        MRGService.getInstance().setHost(server.host());
        auth.setHost("https://" + server.host() + "/oauth2/");
        MRGServiceParams params = MRGServiceParams.init(APP_ID, "example-secret", MRGSPlatform.ANDROID);
        params.setDebuggable(true);
        // The module's params reach the SDK in the list given to service(), after both hosts are
        // set.
        MRGService.service(context, params, Collections.singletonList(auth));
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        MRGSMyGames myGames = MRGSMyGames.getInstance();
        System.out.println("== " + auth + ", social id " + myGames.getSocialId() + ", logged in " + myGames.isLoggedIn());
        myGames.setOnExternalLogoutListener(socialId -> System.out.println("== external logout: " + socialId));
        AtomicReference<MRGSCredentials> subscription = new AtomicReference<>();
        myGames.setOnSubscriptionListener(subscription::set);
        myGames.setPrimaryNetwork("ok");
        myGames.setExcludedNetworks(Collections.singletonList("vk"));

        // Sign-in in the WebView dialog: the user types a name into the sign-in page.
        AtomicReference<Object> result = new AtomicReference<>();
        myGames.login(activity, MyGamesTestSupport.into(result));
        // Idling lets any pending fragment transaction run before the dialog is looked up by its
        // MRGSMyGames tag.
        idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("MRGSMyGames");
        WebView webView = dialog.getView().findViewById(R.id.webview);
        String page = shadowOf(webView).getLastLoadedUrl();
        System.out.println("== login: the dialog opens " + page);
        // The page URL already carries a query, so the form fields are appended with &; browse
        // returns the URL the page redirects to.
        String success = MyGamesTestSupport.browse(page + "&login=ace&first_name=Ann&last_name=Lee");
        // Only the part before ? is printed; for a URL without a query, indexOf returns -1 and
        // substring throws.
        System.out.println("== the sign-in page redirects to " + success.substring(0, success.indexOf('?')));
        // The redirect reaches the SDK through the client installed on this WebView, the same path
        // a real navigation would take.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, success);
        MyGamesTestSupport.waitFor(() -> result.get() != null);
        System.out.println("== login: " + result.get() + ", dialog closed " + !dialog.isAdded());
        System.out.println("== logged in " + myGames.isLoggedIn());

        AtomicReference<Object> token = new AtomicReference<>();
        myGames.getAccessToken((t, e) -> token.set(e != null ? e : t));
        MyGamesTestSupport.waitFor(() -> token.get() != null);
        System.out.println("== access token: " + token.get());
        AtomicReference<Object> user = new AtomicReference<>();
        myGames.getCurrentUser(MyGamesTestSupport.userInto(user));
        MyGamesTestSupport.waitFor(() -> user.get() != null);
        System.out.println("== current user: " + user.get());
        // The cast assumes getCurrentUser delivered a user; an error in the holder makes it throw
        // ClassCastException. The avatar callback is not awaited, so its line may print during a
        // later wait.
        myGames.getUserAvatar((MRGSUser) user.get(), 64, 64, new MRGSAvatarCallback() {
            @Override
            public void onSuccess(android.graphics.Bitmap avatar) {
                System.out.println("== avatar: " + avatar);
            }

            @Override
            public void onError(MRGSError error) {
                System.out.println("== avatar: " + error);
            }
        });

        AtomicReference<Object> subscribed = new AtomicReference<>();
        myGames.isSubscribed((yes, e) -> subscribed.set(e != null ? e : yes));
        MyGamesTestSupport.waitFor(() -> subscribed.get() != null);
        System.out.println("== subscribed: " + subscribed.get());

        // Subscription: the page opens in its activity, the user presses Subscribe, and the page
        // tells the SDK through its "MRGS" JavaScript object.
        ShadowWebView.setCurrentWebViewPackage(new PackageInfo());
        // The PackageInfo set just above makes WebView.getCurrentWebViewPackage return non-null
        // under Robolectric before subscribe opens its screen.
        myGames.subscribe(activity, e -> System.out.println("== subscribe error: " + e));
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity below
        // still returns the same one.
        MyGamesTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // try-with-resources closes the controller, destroying the subscription activity, at the
        // end of the block.
        try (ActivityController<MyGamesSubscriptionActivity> subscriptionScreen = Robolectric.buildActivity(
                MyGamesSubscriptionActivity.class, shadowOf(activity).getNextStartedActivity()).setup()) {
            WebView pageView = subscriptionScreen.get().findViewById(R.id.web_view);
            Uri pageUrl = Uri.parse(shadowOf(pageView).getLastLoadedUrl());
            System.out.println("== subscribe: the page opens " + pageUrl.getPath() + " with " + pageUrl.getQueryParameterNames());
            // The return value is unused; the call fetches the subscription page with subscribe=1
            // added before the bridge is pressed.
            MyGamesTestSupport.browse("https://" + server.host() + pageUrl.getPath() + "?" + pageUrl.getEncodedQuery() + "&subscribe=1");
            // The bridge is the object the activity registered under MRGS. Its onContinuePressed
            // is found by reflection, and setAccessible lets the call go through whatever its
            // access.
            Object bridge = shadowOf(pageView).getJavascriptInterface("MRGS");
            java.lang.reflect.Method pressed = bridge.getClass().getDeclaredMethod("onContinuePressed");
            pressed.setAccessible(true);
            pressed.invoke(bridge);
            MyGamesTestSupport.waitFor(() -> subscription.get() != null);
            System.out.println("== subscription listener: " + subscription.get());
        }
        // Cleared first, or the wait below would return at once with the answer from before
        // subscribing.
        subscribed.set(null);
        myGames.isSubscribed((yes, e) -> subscribed.set(e != null ? e : yes));
        MyGamesTestSupport.waitFor(() -> subscribed.get() != null);
        System.out.println("== subscribed: " + subscribed.get());

        myGames.openHub(new MRGSMyGamesHubPage(Collections.singletonMap("page", "news")));
        // The hub's start is looked for on the application's shadow, not the activity's.
        MyGamesTestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Uri hub = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData();
        System.out.println("== hub: " + hub.getPath() + " with " + hub.getQueryParameterNames() + ", path " + hub.getQueryParameter("path"));

        myGames.logout();
        System.out.println("== logout: logged in " + myGames.isLoggedIn());

        // Sign-in in a Custom Tab, with a browser that offers them: the browser comes back to the
        // app's scheme.
        MyGamesTestSupport.installCustomTabsBrowser(context);
        // Cleared so the wait below ends only on the second sign-in's result.
        result.set(null);
        myGames.login(activity, MyGamesTestSupport.into(result));
        try (ActivityController<CustomTabMainActivity> tabHost = Robolectric.buildActivity(CustomTabMainActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup()) {
            // The tab host's started-for-result intent is the Custom Tab; its data URL is the
            // sign-in page that browse fetches with login=bob appended.
            Intent tab = shadowOf(tabHost.get()).getNextStartedActivityForResult().intent;
            System.out.println("== login: a Custom Tab of " + tab.getPackage() + " opens " + tab.getData());
            String back = MyGamesTestSupport.browse(tab.getDataString() + "&login=bob");
            System.out.println("== the browser returns to " + back.substring(0, back.indexOf('?')));
            // The return to the app's scheme is played by delivering an ACTION_VIEW intent with
            // the return URL to the tab host as a new intent.
            tabHost.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(back)));
            MyGamesTestSupport.waitFor(() -> result.get() != null);
            System.out.println("== login: " + result.get() + ", tab host finished " + tabHost.get().isFinishing());
        }

        AtomicReference<MRGSIntegrationCheckResult> integration = new AtomicReference<>();
        MRGService.getInstance().checkIntegration(integration::set);
        MyGamesTestSupport.waitFor(() -> integration.get() != null);
        String report = integration.get().getCheckResult();
        // Cuts out the MRGSMyGames block, from its name through the next closing brace, and
        // collapses whitespace, so MRGSMyGames: {\n  status: ok\n} prints as MRGSMyGames: {
        // status: ok }. A missing marker makes substring throw.
        int myGamesPart = report.indexOf("MRGSMyGames: {");
        System.out.println("== integration check: " + report.substring(myGamesPart, report.indexOf('}', myGamesPart) + 1)
                .replaceAll("\\s+", " "));

        List<String> received = server.received();
        System.out.println("== the stand-in server received " + received.size() + " requests, of them for MyGames:");
        // A line is kept when it contains any of the four markers; the count printed above covers
        // all requests.
        for (String line : received) {
            if (line.contains("oauth2") || line.contains("mygames") || line.contains("myGames")
                    || line.contains("subscription")) {
                System.out.println("   " + line);
            }
        }
    }

    /**
     * Runs the tasks already due on the main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
