package games.my.mrgs.authentication.internal;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.internal.MRGSInitProvider;
import games.my.mrgs.utils.MRGSFileManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.mrgs.GameServer;

/**
 * MyGames sign-in on the stand-in server: the SDK started once per process as a game starts it,
 * the module set up as the SDK's start sets it up, and the browser's part.
 */
public final class MyGamesTestSupport {

    public static final String APP_ID = "1234";
    public static final String APP_SECRET = "example-secret";

    private MyGamesTestSupport() {
    }

    /**
     * The stand-in server, with the SDK pointed at it and started.
     */
    public static GameServer server(MRGSMyGamesAuthParams params) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The system creates the manifest's init provider at each start of the app.
        Robolectric.setupContentProvider(MRGSInitProvider.class);
        // The server is set up with the same app id, secret, package, platform and client id that
        // the SDK is started with below.
        GameServer server = GameServer.shared(APP_ID, APP_SECRET, context.getPackageName(), "ANDROID", params.getClientId());
        // Both hosts are set before the SDK starts, so its first requests already go to this
        // server.
        MRGService.getInstance().setHost(server.host());
        params.setHost("https://" + server.host() + "/oauth2/");
        // The SDK starts once per process; later calls only point the hosts at the server again.
        if (!MRGService.getInstance().isInitialized()) {
            MRGService.service(context, MRGServiceParams.init(APP_ID, APP_SECRET, MRGSPlatform.ANDROID),
                    Collections.singletonList(params));
        }
        return server;
    }

    /**
     * A fresh MyGames behind MRGSMyGames, set up with these params by the module, with no session
     * stored from before.
     */
    static MRGSAuthenticationModule startModule(MRGSMyGamesAuthParams params) {
        // The stored token and the saved user are removed so that a session from an earlier test
        // cannot carry over.
        AccessTokenStorage.createMyGamesStorageDefault().clear();
        new File(MRGSFileManager.getAuthPath(), "mygames.user.dat").delete();
        MRGSAuthenticationModule module = new MRGSAuthenticationModule();
        module.init(MRGService.getInstance(), MRGServiceParams.init(APP_ID, APP_SECRET, MRGSPlatform.ANDROID),
                Collections.singletonMap(MRGSMyGamesAuthParams.class, params), Collections.emptyMap());
        return module;
    }

    /**
     * A sign-in callback that keeps the credentials or the error.
     */
    public static MRGSLoginCallback into(AtomicReference<Object> result) {
        return new MRGSLoginCallback() {
            @Override
            public void onSuccess(MRGSCredentials credentials) {
                result.set(credentials);
            }

            @Override
            public void onError(MRGSError error) {
                result.set(error);
            }
        };
    }

    /**
     * A user callback that keeps the user or the error.
     */
    public static MRGSAuthentication.UserCallback userInto(AtomicReference<Object> result) {
        return new MRGSAuthentication.UserCallback() {
            @Override
            public void onSuccess(MRGSUser user) {
                result.set(user);
            }

            @Override
            public void onError(MRGSError error) {
                result.set(error);
            }
        };
    }

    /**
     * What a browser does: follows the pages' redirects up to the address that leaves the web (the
     * sign-in's success page) or to the last page.
     */
    public static String browse(String url) throws Exception {
        while (true) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are followed one by one so that each Location can be checked before it is
            // requested. The success address is returned without being fetched.
            connection.setInstanceFollowRedirects(false);
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            // Any answer other than 302 ends the walk and returns the current page.
            if (code != 302 || location.contains("/pub/mygamesloginsuccess.php")) {
                return code == 302 ? location : url;
            }
            url = location;
        }
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Waits at most 800 × 25 ms = 20 s and runs main-looper tasks between checks. When time
        // runs out it returns without failing, and the caller's assertion reports the failure.
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // A last idle runs callbacks posted by the step that met the condition.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A browser that opens http pages and offers Custom Tabs, as on a device that has one.
     */
    public static void installCustomTabsBrowser(Context context) {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(browser, view);
        ComponentName tabs = new ComponentName("com.example.browser", "com.example.browser.Tabs");
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(tabs);
        // This service action lets the SDK find a browser that supports Custom Tabs.
        shadowOf(context.getPackageManager()).addIntentFilterForService(tabs,
                new IntentFilter("android.support.customtabs.action.CustomTabsService"));
    }
}
