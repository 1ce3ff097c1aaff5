/*
 * Builds the authorization URL for the account web login, parses the page the flow redirects to,
 * and returns tokens or errors to the caller's callback. The static entry points pack the options
 * and a parcelable LoginResultReceiver into a Bundle. That Bundle either starts
 * CustomTabMainActivity or becomes a dialog fragment's arguments, and the UI then constructs this
 * controller from it. The UI loads getUrl(), passes redirected URLs to shouldOverrideUrlLoading
 * and calls dismiss on cancel. Results travel through the ResultReceiver under one fixed result
 * code, and LoginResultReceiver turns them into onSuccess or onError on the main thread.
 */
package games.my.mrgs.authentication.mygames.internal.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.safedk.android.utils.Logger;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AccessTokenStorage;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthToken;
import games.my.mrgs.authentication.internal.AuthUser;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.authentication.internal.WebViewController;
import games.my.mrgs.authentication.internal.WebViewInterface;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.MyGamesUtilsKt;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSStringUtils;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class MyGamesLoginController implements WebViewController {

    private static final String EXTRA_CUSTOM_TAB_BROWSER_PACKAGE = "browser_package";

    /**
     * Always added to the web view's signup exclusions, together with any the caller passes; the
     * browser flow does not use them.
     */
    private static final String[] EXCLUDED_NOT_SUPPORTED_SOCIALS = {"fb", "g"};

    private static final String LOGIN_RESULT_RECEIVER_KEY = "LOGIN_RESULT_RECEIVER_KEY";

    private static final String APP_ID_KEY = "APP_ID_KEY";
    private static final String APP_NAME_KEY = "APP_NAME_KEY";
    private static final String CLIENT_ID_KEY = "CLIENT_ID_KEY";
    private static final String CLIENT_SOURCE = "CLIENT_SOURCE";
    private static final String LOCALE_NAME = "locale";
    private static final String SHOULD_HIDE_BRAND_FROM_WEBVIEW = "should_hide_brand";
    private static final String SHOULD_USE_DEV_ENV = "should_use_dev_environment";
    private static final String SHOW_AUTH_BUTTON_TYPE = "show_auth_btn";
    private static final String SIGNUP_EXCLUSION = "signup_exclude";

    private static final String CLIENT_SOURCE_WEBVIEW = "WEB_VIEW";
    private static final String CLIENT_SOURCE_CHROME_CUSTOM_TAB = "CHROME_CUSTOM_TAB";

    private final List<String> excludedSocials;
    private final ResultReceiver resultReceiver;
    /**
     * Held weakly so the controller does not keep the activity or fragment alive; close() does
     * nothing once the referent is gone.
     */
    private final WeakReference<WebViewInterface> webView;
    private final String redirectUrl;
    private final String clientId;
    /**
     * Random value sent in the login URL that must come back unchanged in the success redirect;
     * tryParseResult rejects any mismatch.
     */
    private final String state;
    private final String appId;
    private final String appName;
    private final String locale;
    private final String source;
    private final String showAuthButton;
    private final String browserPackage;
    private final boolean shouldHideBrand;
    private final boolean shouldUseDevEnvironment;

    /**
     * Starts the custom tab flow; the callback fires later, through the receiver, once
     * CustomTabMainActivity's controller reports a result.
     */
    public static void loginInChromeTabs(Activity activity, String appId, String clientId, String locale, boolean shouldUseDevEnv, String showBtn, List<String> excluded, String browserPackage, MRGSLoginCallback callback) {
        Intent chromeTabsLoginIntent = createChromeTabsLoginIntent(activity, appId, MRGSApplication.getInstance().getApplicationBundleName(), clientId, locale, shouldUseDevEnv, showBtn, excluded, browserPackage, callback);
        startActivity(activity, chromeTabsLoginIntent);
    }

    private static Intent createChromeTabsLoginIntent(Activity activity, String appId, String appName, String clientId, String locale, boolean shouldUseDevEnvironment, String showBtn, List<String> excluded, String browserPackage, MRGSLoginCallback callback) {
        // The receiver is parcelled into the extras so the activity's controller can send results
        // back to this callback's main-thread handler.
        ResultReceiver resultReceiver = new LoginResultReceiver(callback);
        Bundle extras = new Bundle();
        extras.putParcelable(LOGIN_RESULT_RECEIVER_KEY, resultReceiver);
        extras.putString(APP_ID_KEY, appId);
        extras.putString(APP_NAME_KEY, appName);
        extras.putString(CLIENT_ID_KEY, clientId);
        extras.putString(LOCALE_NAME, locale);
        extras.putString(CLIENT_SOURCE, CLIENT_SOURCE_CHROME_CUSTOM_TAB);
        extras.putBoolean(SHOULD_USE_DEV_ENV, shouldUseDevEnvironment);
        extras.putString(SHOW_AUTH_BUTTON_TYPE, showBtn);
        extras.putString(EXTRA_CUSTOM_TAB_BROWSER_PACKAGE, browserPackage);
        // excluded must not be null, because the ArrayList copy constructor throws on null.
        extras.putStringArrayList(SIGNUP_EXCLUSION, new ArrayList<>(excluded));

        Intent intent = new Intent(activity, CustomTabMainActivity.class);
        intent.putExtra(CustomTabMainActivity.EXTRA_PARAMS, extras);
        return intent;
    }

    /**
     * Shows the login as a dialog fragment; its arguments are the same kind of Bundle as the
     * custom tab flow's, with source WEB_VIEW and the hide-brand flag instead of a browser
     * package.
     */
    public static void loginInWebView(Activity activity, String appId, String clientId, String locale, boolean shouldHideBrand, boolean shouldUseDevEnv, String showAuthButton, List<String> signupExclude, MRGSLoginCallback callback) {
        createLoginFragment(appId, MRGSApplication.getInstance().getApplicationBundleName(), clientId, locale, shouldHideBrand, shouldUseDevEnv, showAuthButton, signupExclude, callback).show(activity.getFragmentManager(), "MRGSMyGames");
    }

    private static MyGamesLoginFragment createLoginFragment(String appId, String appName, String clientId, String locale, boolean shouldHideBrand, boolean shouldUseDevEnv, String showAuthButton, List<String> signupExclude, MRGSLoginCallback callback) {
        MyGamesLoginFragment dialog = new MyGamesLoginFragment();
        ResultReceiver resultReceiver = new MyGamesLoginController.LoginResultReceiver(callback);
        Bundle extras = new Bundle();
        extras.putParcelable(LOGIN_RESULT_RECEIVER_KEY, resultReceiver);
        extras.putString(APP_ID_KEY, appId);
        extras.putString(APP_NAME_KEY, appName);
        extras.putString(CLIENT_ID_KEY, clientId);
        extras.putString(CLIENT_SOURCE, CLIENT_SOURCE_WEBVIEW);
        extras.putString(LOCALE_NAME, locale);
        extras.putBoolean(SHOULD_HIDE_BRAND_FROM_WEBVIEW, shouldHideBrand);
        extras.putBoolean(SHOULD_USE_DEV_ENV, shouldUseDevEnv);
        extras.putString(SHOW_AUTH_BUTTON_TYPE, showAuthButton);
        extras.putStringArrayList(SIGNUP_EXCLUSION, new ArrayList<>(signupExclude));
        dialog.setArguments(extras);
        return dialog;
    }

    /**
     * Reads everything from the Bundle built by the static factories or by saveStateToBundle, so
     * the keys used here must match both writers.
     */
    public MyGamesLoginController(WebViewInterface webViewInterface, Bundle extras) {
        MRGSHost host = ((MRGServiceImpl) MRGService.getInstance()).getHost();
        this.webView = new WeakReference<>(webViewInterface);
        this.browserPackage = extras.getString(EXTRA_CUSTOM_TAB_BROWSER_PACKAGE);
        this.resultReceiver = extras.getParcelable(LOGIN_RESULT_RECEIVER_KEY);
        this.clientId = extras.getString(CLIENT_ID_KEY);
        this.appId = extras.getString(APP_ID_KEY);
        this.appName = extras.getString(APP_NAME_KEY, null);
        this.locale = extras.getString(LOCALE_NAME, null);
        this.shouldHideBrand = extras.getBoolean(SHOULD_HIDE_BRAND_FROM_WEBVIEW, false);
        this.shouldUseDevEnvironment = extras.getBoolean(SHOULD_USE_DEV_ENV, false);
        this.showAuthButton = extras.getString(SHOW_AUTH_BUTTON_TYPE, null);
        this.excludedSocials = extras.getStringArrayList(SIGNUP_EXCLUSION);
        // The redirect URL names the service host's pub script with the app id, plus dev_env=1
        // when the dev flag is set.
        this.redirectUrl = String.format("https://%spub/mygamesauth.php?mrgs_id=%s", host.getHost(), this.appId) + this.getDevEnvironmentParameter(this.shouldUseDevEnvironment);
        // A restored state is reused so that a redirect arriving after recreation still matches;
        // otherwise a fresh random number between 0 and Integer.MAX_VALUE is drawn.
        this.state = extras.containsKey("saved_url_sate") ? extras.getString("saved_url_sate") : String.valueOf(MRGS.random(0, Integer.MAX_VALUE));
        // A missing source defaults to WEB_VIEW, which selects the web view parameter set in
        // createUrlPath.
        this.source = extras.getString(CLIENT_SOURCE, CLIENT_SOURCE_WEBVIEW);
    }

    private String getDevEnvironmentParameter(boolean shouldUseDevEnv) {
        return shouldUseDevEnv ? "&dev_env=1" : "";
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        // Only the success page is handled; any other URL returns false and is left to the caller.
        // On the success page one result is sent, either the token and user or an API error whose
        // text is the exception message or "Unknown error.", and then the UI is closed.
        if (url.contains("/pub/mygamesloginsuccess.php")) {
            try {
                MRGSAccessToken mrgsAccessToken = this.tryParseResult(url);
                MRGSUser mrgsUser = this.tryGetUserFromUrl(url);
                this.sendLoginResultToReceiver(mrgsAccessToken, mrgsUser);
            } catch (Exception e) {
                MRGSLog.error("MRGSMyGamesAuth, couldn't parse auth data, cause: ", e);
                String message = e.getMessage();
                this.sendLoginResultToReceiver(AuthErrors.apiError(MRGSStringUtils.isEmpty(message) ? "Unknown error." : message));
            }

            this.close();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks run in this order: server error, state present, state equal to ours, access token,
     * refresh token, positive expires_in; the first failure throws with its message. A non-numeric
     * expires_in throws NumberFormatException, which the caller's catch also turns into an API
     * error.
     */
    private MRGSAccessToken tryParseResult(String url) throws ParseException {
        BaseBundle bundle = Utility.parseResponseUri(url);
        String error = bundle.getString("error");
        if (MRGSStringUtils.isNotEmpty(error)) {
            throw new ParseException(error, 0);
        }
        String stateString = bundle.getString("state");
        if (MRGSStringUtils.isEmpty(stateString)) {
            throw new ParseException("Can not find state in response", 0);
        }
        if (!stateString.equals(this.state)) {
            throw new ParseException(String.format(Locale.US, "State %s does not match original %s", stateString, this.state), 0);
        }
        String token = bundle.getString("access_token");
        if (MRGSStringUtils.isEmpty(token)) {
            throw new ParseException("Can not find access token in response", 0);
        }
        String refreshToken = bundle.getString("refresh_token");
        if (MRGSStringUtils.isEmpty(refreshToken)) {
            throw new ParseException("Can not find refresh token in response", 0);
        }
        // A missing expires_in becomes "0" and is rejected by the check below.
        int expiresIn = Integer.parseInt(bundle.getString("expires_in", "0"));
        if (expiresIn <= 0) {
            throw new ParseException("Can not find expires_in in response", 0);
        }
        // The expiry is absolute: with expires_in=3600 and timeUnix() returning T, the token
        // expires at T+3600. The refresh token is stored as the token secret.
        return AuthToken.builder(MRGSMyGames.SOCIAL_ID).withAccessToken(token).withTokenSecret(refreshToken).withExpirationDate(MRGS.timeUnix() + (long) expiresIn).build();
    }

    /**
     * Parses the same URL again, but here any problem yields null instead of an exception, and a
     * null user still lets the login succeed with the token alone.
     */
    private MRGSUser tryGetUserFromUrl(String url) {
        BaseBundle bundle = Utility.parseResponseUri(url);
        String error = bundle.getString("error");
        if (MRGSStringUtils.isNotEmpty(error)) {
            MRGSLog.d("Can't get user: " + error);
            return null;
        }
        String id = bundle.getString("user[user_id]");
        if (MRGSStringUtils.isEmpty(id)) {
            MRGSLog.d("Can't get user, because userId is null or empty.");
            return null;
        }
        AuthUser.Builder builder = AuthUser.builder(id, MRGSMyGames.SOCIAL_ID);
        String firstName = bundle.getString("user[profile_fields][first_name]");
        if (MRGSStringUtils.isNotEmpty(firstName)) {
            builder.withFirstName(firstName);
        }
        String lastName = bundle.getString("user[profile_fields][last_name]");
        if (MRGSStringUtils.isNotEmpty(lastName)) {
            builder.withLastName(lastName);
        }
        // The full name is set only when both parts exist, so first "X" and last "Y" give "X Y";
        // one part alone leaves it unset.
        if (MRGSStringUtils.isNotEmpty(firstName) && MRGSStringUtils.isNotEmpty(lastName)) {
            String fullName = firstName + " " + lastName;
            builder.withFullName(fullName);
        }
        String nickName = bundle.getString("user[profile_fields][nickname]");
        if (MRGSStringUtils.isNotEmpty(nickName)) {
            builder.withNickName(nickName);
        }
        String birthDate = bundle.getString("user[profile_fields][birthday]");
        if (MRGSStringUtils.isNotEmpty(birthDate)) {
            builder.withBirthDate(birthDate);
        }
        String gender = bundle.getString("user[profile_fields][gender]");
        if (MRGSStringUtils.isNotEmpty(gender)) {
            builder.withGender(gender);
        }
        return builder.build();
    }

    @Override
    public String getUrl() {
        return this.createUrlPath();
    }

    /**
     * support_scheme is 1 for the custom tab source and 0 otherwise. The redirect URL with
     * support_scheme, bundle_id and, for a non-default host, that host name is encoded into one
     * redirect_uri value. client_name, lang, ignore_current_session and disable_popup follow, then
     * the source-specific parameters.
     */
    private String createUrlPath() {
        String host = ((MyGamesWrapper) MRGSMyGames.getInstance()).getHost();
        String supportScheme = CLIENT_SOURCE_CHROME_CUSTOM_TAB.equals(this.source) ? "1" : "0";
        String supportSchemeParam = "&support_scheme=" + supportScheme;
        String corpBaseUrlHost = Uri.parse(host).getHost();
        String bundleNameParam = "&bundle_id=" + MyGamesUtilsKt.customRedirectScheme();
        String urlEncode;
        // An empty parsed host, or the default account host, adds no host parameter.
        if (MRGSStringUtils.isNotEmpty(corpBaseUrlHost) && !"account.my.games".equals(corpBaseUrlHost)) {
            String corpParam = "&host=" + corpBaseUrlHost;
            urlEncode = Utility.encodeUrl(this.redirectUrl + supportSchemeParam + corpParam + bundleNameParam);
        } else {
            urlEncode = Utility.encodeUrl(this.redirectUrl + supportSchemeParam + bundleNameParam);
        }

        String url = String.format(Locale.US, "%s?client_id=%s&response_type=code&redirect_uri=%s&state=%s", host, this.clientId, urlEncode, this.state);
        // appName and locale are appended as they are, without encoding.
        if (MRGSStringUtils.isNotEmpty(this.appName)) {
            url = url + "&client_name=" + this.appName;
        }

        if (this.locale != null) {
            url = url + "&lang=" + this.locale;
        }

        if (MRGSMyGames.getInstance().shouldIgnoreCachedSession()) {
            url = url + "&ignore_current_session=1";
        }

        url = url + "&disable_popup=1";
        return CLIENT_SOURCE_WEBVIEW.equals(this.source) ? this.applyExtraParamsWebView(url) : this.applyExtraParamsBrowser(url);
    }

    private String applyExtraParamsWebView(String url) {
        // Hiding the brand returns at once with fixed values, so the caller's show_auth_btn and
        // exclusions are not used.
        if (this.shouldHideBrand) {
            return url + "&signup_social=false&show_auth_btn=false";
        }

        if (MRGSStringUtils.isNotEmpty(this.showAuthButton)) {
            url = url + "&show_auth_btn=" + this.showAuthButton;
        }

        // A set merges the fixed list with the caller's and drops duplicates, and its join order
        // is not defined: caller ["x","fb"] gives fb, g and x once each, in some order.
        Set<String> allExcluded = new HashSet<>(Arrays.asList(EXCLUDED_NOT_SUPPORTED_SOCIALS));
        if (this.excludedSocials != null && !this.excludedSocials.isEmpty()) {
            allExcluded.addAll(this.excludedSocials);
        }
        return url + "&signup_exclude=" + String.join(",", allExcluded);
    }

    /**
     * The browser flow has no fixed exclusions; signup_exclude is added only for a non-empty
     * caller list, deduplicated through a set.
     */
    private String applyExtraParamsBrowser(String url) {
        if (MRGSStringUtils.isNotEmpty(this.showAuthButton)) {
            url = url + "&show_auth_btn=" + this.showAuthButton;
        }

        if (this.excludedSocials != null && !this.excludedSocials.isEmpty()) {
            url = url + "&signup_exclude=" + String.join(",", new HashSet<>(this.excludedSocials));
        }

        return url;
    }

    @Override
    public void dismiss() {
        // Reports a cancel; the receiver finds no token and passes this cancelled error to
        // onError.
        this.sendLoginResultToReceiver(AuthErrors.canceled());
    }

    @Override
    public void saveStateToBundle(Bundle bundle) {
        bundle.putString(APP_ID_KEY, this.appId);
        bundle.putString(APP_NAME_KEY, this.appName);
        bundle.putString(CLIENT_ID_KEY, this.clientId);
        bundle.putString(CLIENT_SOURCE, this.source);
        bundle.putString(LOCALE_NAME, this.locale);
        bundle.putBoolean(SHOULD_HIDE_BRAND_FROM_WEBVIEW, this.shouldHideBrand);
        bundle.putBoolean(SHOULD_USE_DEV_ENV, this.shouldUseDevEnvironment);
        bundle.putString(SHOW_AUTH_BUTTON_TYPE, this.showAuthButton);
        bundle.putStringArrayList(SIGNUP_EXCLUSION, new ArrayList<>(this.excludedSocials));
        bundle.putParcelable(LOGIN_RESULT_RECEIVER_KEY, this.resultReceiver);
        bundle.putString("saved_url_sate", this.state);
    }

    @Override
    public String getCustomTabPackage() {
        return this.browserPackage;
    }

    void dismissWithError(String errorMessage) {
        this.sendLoginResultToReceiver(AuthErrors.apiError(errorMessage));
    }

    private void close() {
        WebViewInterface webView = this.webView.get();
        if (webView != null) {
            webView.dismiss();
        }
    }

    /**
     * A null error sends an empty bundle, which the receiver also reads as a cancel.
     */
    private void sendLoginResultToReceiver(MRGSError error) {
        Bundle bundle = new Bundle();
        if (error != null) {
            bundle.putParcelable("LOGIN_ERROR_KEY", error);
        }
        this.resultReceiver.send(1233123, bundle);
    }

    /**
     * When the service is not initialized, the token is only written to the default storage and
     * nothing is sent to the receiver, so the callback is not called on this path; a storage
     * failure is only logged.
     */
    private void sendLoginResultToReceiver(MRGSAccessToken accessToken, MRGSUser user) {
        if (!MRGService.getInstance().isInitialized()) {
            try {
                AccessTokenStorage storage = AccessTokenStorage.createMyGamesStorageDefault();
                storage.save(accessToken);
            } catch (Exception e) {
                MRGSLog.error("MRGSMyGamesAuth, Couldn't save token, cause: ", e);
            }

        } else {
            Bundle bundle = new Bundle();
            if (accessToken != null) {
                bundle.putParcelable("LOGIN_RESPONSE", accessToken);
            }

            if (user != null) {
                bundle.putParcelable("USER_DATA", user);
            }

            // Sent with the same fixed code the receiver checks; if the token is missing, the
            // receiver looks for an error instead.
            this.resultReceiver.send(1233123, bundle);
        }
    }


    /**
     * Parcelable receiver created where the login starts; its handler is on the main looper, so
     * the callback runs on the UI thread.
     */
    private static class LoginResultReceiver extends ResultReceiver {
        private final MRGSLoginCallback callback;

        LoginResultReceiver(MRGSLoginCallback callback) {
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Other result codes are ignored. A token means success, with the user id and user
            // attached when present; otherwise the sent error is passed on, or a cancel error if
            // none was sent.
            if (resultCode == 1233123) {
                MRGSAccessToken token = resultData.getParcelable("LOGIN_RESPONSE");
                if (token != null) {
                    Credentials credentials = new Credentials(MRGSMyGames.SOCIAL_ID);
                    credentials.setAccessToken(token);
                    if (resultData.containsKey("USER_DATA")) {
                        MRGSUser user = resultData.getParcelable("USER_DATA");
                        if (user != null) {
                            credentials.setUserId(user.getUserId());
                            credentials.setUser(user);
                        }
                    }

                    this.callback.onSuccess(credentials);
                } else {
                    MRGSError error = resultData.getParcelable("LOGIN_ERROR_KEY");
                    this.callback.onError(error == null ? AuthErrors.canceled() : error);
                }
            }

        }
    }

    /**
     * Starts the activity unless the intent is null, logging the call first.
     */
    public static void startActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
