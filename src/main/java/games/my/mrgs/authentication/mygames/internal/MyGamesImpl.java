/*
 * Keeps the MyGames sign-in session in memory and in encrypted storage, and runs login, token
 * refresh, subscription and hub opening on top of it. The constructor loads the saved user and
 * token and, when a token is present, starts a silent refresh. Login goes through a web view or
 * custom tabs; two callback proxies store the token, get the user from the result or the network,
 * and report both on the UI thread. Refresh requests that overlap share one network call through a
 * queue of waiting callbacks. Subscription, session-token checking and the hub are delegated to
 * the MyGamesKt helper, which reports finished subscriptions back through onSubscribed.
 */
package games.my.mrgs.authentication.mygames.internal;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSSocial;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthenticationError;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AccessTokenStorage;
import games.my.mrgs.authentication.internal.AuthDiagnostic;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthUtils;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.authentication.internal.utils.CustomTabsUtils;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.MRGSMyGamesHubPage;
import games.my.mrgs.authentication.mygames.internal.request.RefreshTokenRequest;
import games.my.mrgs.authentication.mygames.internal.request.UserRequest;
import games.my.mrgs.authentication.mygames.internal.ui.MyGamesLoginController;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.Consumers;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class MyGamesImpl extends MRGSMyGames {

    private final String appId;
    private final MRGSMyGamesAuthParams settings;
    private final UserStorage userStorage;
    private final AccessTokenStorage authStorage;
    /**
     * Set to false by the first onAppStart call, so the session-token restore there runs only once
     * per instance.
     */
    private final AtomicBoolean isFirstAppStart = new AtomicBoolean(true);

    /**
     * Cached user; empty until loaded from storage, fetched, or cleared by logout or a failed
     * refresh.
     */
    private Optional<MRGSUser> userOptional;
    /**
     * Current token; isLoggedIn depends only on this field, and setToken and resetToken keep it in
     * step with authStorage.
     */
    private MRGSAccessToken accessToken;
    private boolean isLocalizationEnabled = false;
    /**
     * Holds a subscription result that arrived while no listener was set, so
     * setOnSubscriptionListener can deliver it later; setToken clears it.
     */
    private MRGSCredentials missedSubscriptionCredentials = null;
    private boolean shouldHideBrandOccurrences = false;
    private boolean ignoreCachedSession = false;
    private String showAuthButton = null;
    private List<String> signupExclude = Collections.emptyList();

    /**
     * Set when a refresh failure logged the user out while no listener was set;
     * setOnExternalLogoutListener delivers it and clears it.
     */
    private boolean pendingExternalLogout;
    private OnExternalLogoutListener externalLogoutListener;
    private OnSubscriptionListener subscriptionListener;
    /**
     * Callbacks waiting for the refresh that is in progress; guarded by its own monitor, and a
     * non-empty list means a request is already running.
     */
    private final List<BiConsumer<MRGSAccessToken, MRGSError>> authInfoCallbacks = new ArrayList<>();

    private final MyGamesKt kt;

    public MyGamesImpl(@NonNull String appId, @NonNull String encryptString, @NonNull MRGSMyGamesAuthParams settings) {
        this.appId = appId;
        this.settings = settings;
        userStorage = UserStorage.createMyGamesStorage(encryptString);
        authStorage = AccessTokenStorage.createMyGamesStorage(encryptString);
        // Both reads happen before the isLoggedIn check below, so a token saved by an earlier run
        // triggers a refresh at startup.
        userOptional = userStorage.load();
        accessToken = authStorage.readToken(getSocialId());
        // Passes onSubscribed so that a finished subscription stores its credentials here the same
        // way a login does.
        kt = new MyGamesKt(appId, settings, this::onSubscribed);
        if (isLoggedIn()) {
            // The result is discarded; this call only renews an almost expired token, or drops the
            // session if the server rejects it.
            refreshToken(Consumers.emptyBiConsumer());
        }
        MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class).myGamesInitialized();
    }

    public void setLocalisationEnabled(boolean enable) {
        MRGSLog.function();
        isLocalizationEnabled = enable;
    }

    @Override
    public void setOnSubscriptionListener(@Nullable OnSubscriptionListener listener) {
        MRGSLog.d("MRGSMyGamesAuth#setOnSubscriptionListener - " + listener);
        // The new listener is stored first, so any subscription that finishes after this point
        // goes straight to it instead of being held back.
        OnSubscriptionListener localListener = subscriptionListener = listener;
        MRGSCredentials localCredentials = missedSubscriptionCredentials;
        if (localListener != null && localCredentials != null) {
            // Cleared before posting, so a held result is delivered only once even if the listener
            // is set again.
            missedSubscriptionCredentials = null;
            ThreadUtils.runOnUiThread(() -> localListener.onSubscribed(localCredentials));
        }
    }

    @NonNull
    public String getHost() {
        // The prefix goes in front of the domain, so a dev setup with an empty configured host
        // gets the dev- form of the default account host.
        String env = settings.isDevEnvironment() ? "dev-" : "";
        if (MRGSStringUtils.isEmpty(settings.getHost())) {
            return String.format("https://account.%s/oauth2/", env + "my.games");
        }
        String host = settings.getHost();
        // A configured value that already has a scheme is treated as a full base address and used
        // as is, without the account prefix or path.
        if (host.startsWith("http://") || host.startsWith("https://")) {
            return host;
        }
        return String.format("https://account.%s/oauth2/", env + host);
    }

    @Override
    @NonNull
    public String getSocialId() {
        MRGSLog.function();
        return SOCIAL_ID;
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        MRGSLog.d("MyGames start login from deprecated method.");
        login(MRGService.getInstance().getCurrentActivity(), callback);
    }

    /**
     * Sends the message to the log and queues it in the transfer buffer as a HandleException
     * action, with the message as Description and a fixed Reason.
     */
    private void sendLogToServer(String message) {
        MRGSLog.d(message);
        StringBuffer connectionInfo = new StringBuffer();
        connectionInfo.insert(0, message + "\n");
        MRGSMap extraData = new MRGSMap();
        extraData.put("GET", new MRGSMap("action", "HandleException"));

        MRGSMap post = new MRGSMap();
        post.put("Description", connectionInfo.toString());
        post.put("Reason", "Authentication MyGames Log");
        extraData.put("POST", post);
        connectionInfo.setLength(0);
        MRGSTransferManager.addToSendingBuffer(extraData);
    }

    @Override
    public void login(@Nullable List<String> scopes, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        login(callback);
    }

    @Override
    public void login(@NonNull Activity activity, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        // A null callback is rejected before anything else, because the error paths below need it
        // to report through.
        Preconditions.checkNotNull(callback, "MRGSLoginCallback cannot be null.");
        if (activity == null) {
            callback.onError(AuthErrors.apiError("No activity attached."));
            return;
        }
        String clientId = settings.getClientId();
        boolean isDev = settings.isDevEnvironment();
        // Wraps the caller's callback so the token and user are stored before the caller sees
        // success.
        OnLoginCallbackProxy internalCallback = new OnLoginCallbackProxy(callback);
        try {
            String customTabsPackage = CustomTabsUtils.getPackage(activity);
            // Uses the web view when brand hiding is on, when the MRGS check returns false, or
            // when no custom-tabs browser package is found; only the web view path receives the
            // brand-hiding flag.
            if (shouldHideBrandOccurrences || !MRGS.isISRGSupported() || !MRGSStringUtils.isNotEmpty(customTabsPackage)) {
                MyGamesLoginController.loginInWebView(activity, appId, clientId, getLocale(), shouldHideBrandOccurrences, isDev, showAuthButton, signupExclude, internalCallback);
            } else {
                MyGamesLoginController.loginInChromeTabs(activity, appId, clientId, getLocale(), isDev, showAuthButton, signupExclude, customTabsPackage, internalCallback);
            }
        } catch (IllegalStateException e) {
            String errorMsg = "Activity : " + activity.getClass() + " has been destroyed";
            MRGSLog.vp(errorMsg);
            sendLogToServer(errorMsg + " " + e.getMessage());
            callback.onError(AuthErrors.apiError(errorMsg));
        }
    }

    @Override
    public void login(@NonNull Activity activity, @Nullable List<String> scopes, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        login(activity, callback);
    }

    /**
     * Returns null when localisation is off or the device language is empty. "en" maps to en_US,
     * and any other code is repeated in upper case, so "de" becomes de_DE.
     */
    private String getLocale() {
        if (!isLocalizationEnabled) {
            return null;
        }
        String deviceLocale = MRGSDevice.getInstance().getLanguage();
        if (MRGSStringUtils.isEmpty(deviceLocale)) {
            return null;
        }
        if (deviceLocale.equals("en")) {
            return "en_US";
        }
        return deviceLocale + "_" + deviceLocale.toUpperCase();
    }

    @Override
    public void logout() {
        MRGSLog.function();
        // Clears the token and user in memory and in storage; no listener is told, unlike the
        // logout that follows a failed refresh.
        resetToken();
        resetUser();
    }

    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();
        MRGSAccessToken token = accessToken;
        // A token object with an empty access-token string does not count as logged in.
        return token != null && !MRGSStringUtils.isEmpty(token.getAccessToken());
    }

    @Override
    public void isLoggedIn(@NonNull BiConsumer<Boolean, MRGSError> consumer) {
        consumer.accept(isLoggedIn(), null);
    }

    @Override
    public void setOnExternalLogoutListener(@Nullable OnExternalLogoutListener listener) {
        MRGSLog.function();
        externalLogoutListener = listener;
        // Delivers a logout that was recorded while no listener was set, then clears the flag so
        // it is reported only once.
        if (pendingExternalLogout && listener != null) {
            listener.onUserLogout(getSocialId());
            pendingExternalLogout = false;
        }
    }

    @Nullable
    public MRGSAccessToken getAccessToken() {
        return accessToken;
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> consumer) {
        MRGSLog.function();
        Preconditions.checkNotNull(consumer, "callback cannot be null.");
        // Calls back at once when the token is fresh or missing; otherwise the callback waits for
        // a shared refresh and runs on the UI thread.
        refreshToken(consumer);
    }

    @Override
    public void getCurrentUser(@NonNull UserCallback callback) {
        MRGSLog.function();
        // Checks the in-memory token first, then the cached user, then storage on a background
        // thread, and only then the network.
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        if (userOptional.isPresent()) {
            callback.onSuccess(userOptional.get());
            return;
        }

        MRGSThreadUtil.invokeInBackground(() -> {
            // Storage is read again because another path may have saved a user after userOptional
            // was last set.
            final MRGSUser savedUser = this.userStorage.load().orElse(null);
            if (savedUser != null) {
                this.userOptional = Optional.of(savedUser);
                MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(savedUser));
                return;
            }

            // The token read here is the current field, which a logout may have cleared since
            // isLoggedIn() was checked above.
            final MRGSAccessToken token = accessToken;
            if (token == null) {
                MRGSThreadUtil.runOnUiThread(() -> callback.onError(AuthErrors.notLoggedIn()));
                return;
            }
            this.fetchUser(token.getAccessToken(), new UserCallback() {
                @Override
                public void onSuccess(MRGSUser user) {
                    // The fetched user is saved to memory and storage and sent to MRGSSocial
                    // before the caller is told.
                    setUser(user);
                    sendUserInfoToMRGS(user);
                    MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(user));
                }

                @Override
                public void onError(MRGSError error) {
                    MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
                }
            });
        });
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        getUserAvatar(user, 0, 0, callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();
        // This login type has no avatars, so every call fails whatever the size.
        callback.onError(AuthErrors.notSupported("Avatar not supported for MyGames login."));
    }

    @Override
    public void setHideBrandOccurrences(boolean state) {
        MRGSLog.function();
        this.shouldHideBrandOccurrences = state;
    }

    @Override
    public boolean shouldHideBrandOccurrences() {
        MRGSLog.function();
        return shouldHideBrandOccurrences;
    }

    @Override
    public void setPrimaryNetwork(@Nullable String name) {
        MRGSLog.function();
        showAuthButton = name;
    }

    @Override
    public void setExcludedNetworks(@Nullable List<String> networks) {
        MRGSLog.function();
        // A null list is stored as an empty list, so the login controller never receives null for
        // excluded networks.
        signupExclude = networks == null ? Collections.emptyList() : networks;
    }

    @Override
    public void setIgnoreCachedSession(boolean isIgnore) {
        MRGSLog.function();
        ignoreCachedSession = isIgnore;
    }

    @Override
    public boolean shouldIgnoreCachedSession() {
        MRGSLog.function();
        return ignoreCachedSession;
    }

    @Override
    public void subscribe(@NonNull Activity activity) {
        subscribe(activity, null, null);
    }

    @Override
    public void subscribe(@NonNull Activity activity, @Nullable Consumer<MRGSError> callback) {
        subscribe(activity, null, callback);
    }

    @Override
    public void subscribe(@NonNull Activity activity, @Nullable String email) {
        subscribe(activity, email, null);
    }

    @Override
    public void subscribe(@NonNull Activity activity, @Nullable String email, @Nullable Consumer<MRGSError> callback) {
        // Turns the optional Java callback into the Unit-returning function the Kotlin helper
        // expects; a null callback is just skipped.
        kt.subscribe(activity, email, e -> {
            if (callback != null) {
                callback.accept(e);
            }
            return Unit.INSTANCE;
        });
    }

    @Override
    public void isSubscribed(@NonNull BiConsumer<Boolean, MRGSError> callback) {
        kt.isSubscribed(callback);
    }

    @Override
    public void openHub() {
        openHub(null);
    }

    @Override
    public void openHub(@Nullable MRGSMyGamesHubPage section) {
        // Passes whatever user and token are cached, either of which may be null when nobody is
        // signed in.
        MRGSUser user = userOptional.orElse(null);
        MRGSAccessToken accessToken = getAccessToken();
        kt.openHub(section, user, accessToken);
    }

    /**
     * A new token replaces any pending session-token state in the helper and stops its checks, and
     * a held subscription result is dropped because this token supersedes it.
     */
    private void setToken(MRGSAccessToken accessToken) {
        this.accessToken = accessToken;
        authStorage.save(accessToken);

        kt.setSessionToken(null);
        kt.stopSessionTokenChecking();

        missedSubscriptionCredentials = null;
    }

    private void resetToken() {
        this.accessToken = null;
        authStorage.clear();
    }

    final void setUser(MRGSUser user) {
        userOptional = Optional.of(user);
        userStorage.save(user);
    }

    private void resetUser() {
        userOptional = Optional.empty();
        userStorage.clear();
    }

    final void sendUserInfoToMRGS(MRGSUser user) {
        Bundle userInfo = AuthUtils.toBundle(SOCIAL_ID, user);
        userInfo.putAll(AuthUtils.toBundle(accessToken));
        MRGSSocial.setUserInfo(userInfo);
    }

    /**
     * UserRequest receives only the host part of the base address, with scheme and path removed.
     */
    private void fetchUser(String accessToken, UserCallback callback) {
        String host = Uri.parse(getHost()).getHost();
        boolean isDevEnvironment = settings.isDevEnvironment();
        new UserRequest(this.appId, accessToken, host, isDevEnvironment).getUser(callback);
    }

    private void refreshToken(BiConsumer<MRGSAccessToken, MRGSError> callback) {
        final MRGSAccessToken accessToken = this.accessToken;
        // Callers get a not-logged-in error with no network call when there is no token.
        if (accessToken == null) {
            MRGSLog.d("MRGSMyGames skip refresh token cause: the user is logout");
            callback.accept(null, AuthErrors.notLoggedIn());
            return;
        }

        // A token that is not close to expiry is returned as is.
        if (!AuthUtils.isAlmostExpired(accessToken)) {
            MRGSLog.d("MRGSMyGames skip refresh token, cause: Auth data is up-to-date.");
            callback.accept(this.accessToken, null);
            return;
        }

        final boolean isFirst;
        // Adding the callback and checking whether the list was empty happen under one lock, so
        // exactly one caller of an overlapping group starts the request.
        synchronized (authInfoCallbacks) {
            isFirst = authInfoCallbacks.isEmpty();
            authInfoCallbacks.add(callback);
        }

        if (!isFirst) {
            // Later callers just wait; notifyRefreshToken will call them with the first request's
            // result.
            return;
        }

        // The refresh request uses the token secret stored with the current token.
        final String refreshToken = this.accessToken.getTokenSecret();
        final String host = Uri.parse(getHost()).getHost();
        boolean isDevEnvironment = settings.isDevEnvironment();

        new RefreshTokenRequest(appId, refreshToken, host, isDevEnvironment).getToken(new MRGSLoginCallback() {
            @Override
            public void onSuccess(MRGSCredentials credentials) {
                MRGSLog.vp("MRGSMyGames refresh token success");
                MRGSAccessToken token = credentials.getAccessToken();
                setToken(credentials.getAccessToken());
                if (credentials.getUser() != null) {
                    setUser(credentials.getUser());
                }
                // A response without a token is still reported as an error, so waiting callers
                // never get null with no error.
                MRGSError error = token == null ? AuthErrors.apiError("Unknown error") : null;
                notifyRefreshToken(token, error);
            }

            @Override
            public void onError(MRGSError error) {
                MRGSLog.vp("MRGSMyGames refresh token error: " + error);
                // A lost connection keeps the session so it can be retried later; any other error
                // ends it and tells the external logout listener.
                if (error.getErrorCode() != MRGSAuthenticationError.NO_CONNECTION.code) {
                    resetToken();
                    resetUser();
                    notifyAboutLogout();
                }
                notifyRefreshToken(null, error);
            }
        });
    }

    /**
     * Posts to the listener on the UI thread when one is set, otherwise records the logout for
     * setOnExternalLogoutListener to deliver.
     */
    private void notifyAboutLogout() {
        OnExternalLogoutListener listener = externalLogoutListener;
        if (listener != null) {
            ThreadUtils.runOnUiThread(() -> listener.onUserLogout(getSocialId()));
        } else {
            this.pendingExternalLogout = true;
        }
    }

    private void notifyRefreshToken(MRGSAccessToken accessToken, MRGSError error) {
        synchronized (authInfoCallbacks) {
            // The callbacks are copied and the list cleared under the lock, so a refresh started
            // from inside a callback begins a new group instead of being dropped.
            ArrayList<BiConsumer<MRGSAccessToken, MRGSError>> callbacks = new ArrayList<>(authInfoCallbacks);
            authInfoCallbacks.clear();
            for (int i = 0, size = callbacks.size(); i < size; i++) {
                BiConsumer<MRGSAccessToken, MRGSError> consumer = callbacks.get(i);
                MRGSThreadUtil.runOnUiThread(() -> consumer.accept(accessToken, error));
            }
        }
    }

    /**
     * Stores the subscription's user and token, marks the login and sends user info, and then
     * either notifies the listener or holds the credentials.
     */
    private Unit onSubscribed(MRGSCredentials credentials) {
        setUser(credentials.getUser());
        // setToken runs after setUser and clears missedSubscriptionCredentials, so the assignment
        // further down must stay after it.
        setToken(credentials.getAccessToken());
        MRGSSocial.onLogin(SOCIAL_ID);
        // Runs after setToken so the info bundle includes the new token read from the field.
        sendUserInfoToMRGS(credentials.getUser());
        OnSubscriptionListener listener = subscriptionListener;
        if (listener != null) {
            ThreadUtils.runOnUiThread(() -> listener.onSubscribed(credentials));
        } else {
            missedSubscriptionCredentials = credentials;
        }
        return Unit.INSTANCE;
    }

    void onAppStart() {
        // compareAndSet lets only the first call through, even when several threads call at once.
        if (isFirstAppStart.compareAndSet(true, false)) {
            if (!isLoggedIn()) {
                // Session-token checking is restored only when no token was loaded, because a
                // valid token already gives a session.
                kt.restoreAndRunSessionTokenChecking();
            }
        }
    }

    /**
     * Gets the login result from the login controller and stores the token; the user is taken from
     * the result or fetched, and the caller is answered on the UI thread.
     */
    private class OnLoginCallbackProxy implements MRGSLoginCallback {

        private final MRGSLoginCallback callback;

        OnLoginCallbackProxy(MRGSLoginCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(MRGSCredentials credentials) {
            MRGSLog.vp("MRGSMyGames login success");
            MRGSSocial.onLogin(SOCIAL_ID);
            OnUserCallbackProxy proxy = new OnUserCallbackProxy(credentials.getAccessToken(), callback);
            // setToken must run before the user step, because sendUserInfoToMRGS reads the token
            // field when building its bundle.
            setToken(credentials.getAccessToken());
            if (credentials.getUser() == null) {
                // The result has no user, so it is fetched with the new access token and the proxy
                // gets the answer.
                fetchUser(credentials.getAccessToken().getAccessToken(), proxy);
            } else {
                proxy.onSuccess(credentials.getUser());
            }
        }

        @Override
        public void onError(MRGSError error) {
            MRGSLog.vp("MRGSMyGames login error: " + error);
            MRGSThreadUtil.runOnUiThread(() -> this.callback.onError(error));
        }
    }

    /**
     * Builds the final credentials from the saved token and the loaded user, then saves the user
     * and calls the login callback.
     */
    private class OnUserCallbackProxy implements UserCallback {

        private final MRGSAccessToken accessToken;
        private final MRGSLoginCallback callback;

        OnUserCallbackProxy(MRGSAccessToken accessToken, MRGSLoginCallback callback) {
            this.accessToken = accessToken;
            this.callback = callback;
        }

        @Override
        public void onSuccess(MRGSUser user) {
            MRGSLog.vp("MRGSMyGames fetch user info success");

            // The credentials are built from the token captured at login, not from the field,
            // which a later setToken or logout may change.
            Credentials credentials = new Credentials(getSocialId());
            credentials.setAccessToken(accessToken);

            credentials.setUserId(user.getUserId());
            credentials.setUser(user);
            sendUserInfoToMRGS(user);
            // The user is saved on the UI thread just before the callback, so the cache is filled
            // by the time the caller sees success.
            MRGSThreadUtil.runOnUiThread(() -> {
                setUser(credentials.getUser());
                callback.onSuccess(credentials);
            });
        }

        @Override
        public void onError(MRGSError error) {
            MRGSLog.vp("MRGSMyGames fetch user info error: " + error);
            // A failed user fetch fails the login, but the token that setToken already stored is
            // kept.
            MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
        }
    }
}
