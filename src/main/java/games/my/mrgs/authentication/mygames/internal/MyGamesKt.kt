/*
 * Builds two web links and checks subscription status. One is a signed link to the hub page. The
 * other is a subscription page link that carries a newly generated session token. Session-token
 * polling is passed on to SessionTokenManager. Asynchronous work runs in one scope on
 * Dispatchers.Default, and results are sent back on Dispatchers.Main. The subscription flow runs
 * in order: subscribe opens the page, and closing it stores the token and starts checking.
 * Credential changes then reach the caller through the onCredentialChanged function given to
 * SessionTokenManager.
 */
package games.my.mrgs.authentication.mygames.internal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import games.my.mrgs.MRGS
import games.my.mrgs.MRGSApplication
import games.my.mrgs.MRGSDevice
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.authentication.MRGSAccessToken
import games.my.mrgs.authentication.MRGSAuthentication
import games.my.mrgs.authentication.MRGSCredentials
import games.my.mrgs.authentication.MRGSMyGamesAuthParams
import games.my.mrgs.authentication.MRGSUser
import games.my.mrgs.authentication.internal.AuthErrors
import games.my.mrgs.authentication.internal.AuthUtils
import games.my.mrgs.authentication.internal.utils.getUser
import games.my.mrgs.authentication.internal.utils.isWebViewAvailable
import games.my.mrgs.authentication.mygames.MRGSMyGames
import games.my.mrgs.authentication.mygames.MRGSMyGamesHubPage
import games.my.mrgs.authentication.mygames.internal.api.ServerApi
import games.my.mrgs.authentication.mygames.internal.api.ServerApiImp
import games.my.mrgs.authentication.mygames.internal.ui.subscription.MyGamesSubscriptionActivity
import games.my.mrgs.internal.MRGSDefine
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.utils.DeviceUtils
import games.my.mrgs.internal.utils.getDeviceId
import games.my.mrgs.utils.optional.BiConsumer
import java.util.Locale
import java.util.TreeMap
import java.util.UUID
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class MyGamesKt(private val projectId: String,
                         internal val settings: MRGSMyGamesAuthParams,
                         onCredentialChanged: (MRGSCredentials) -> Unit) {

    /**
     * SupervisorJob keeps a failed launch, such as a failed isSubscribed request, from cancelling
     * other launches in this scope.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("MRGSMyGamesAuth"))
    /**
     * The API client is built once, with the service host read at construction. The cast requires
     * the service instance to be MRGServiceImpl.
     */
    private val api: ServerApi = ServerApiImp(projectId, (MRGService.getInstance() as MRGServiceImpl).getHost())
    /**
     * getAuthHost is passed as a function reference, so the manager gets a host computed from the
     * current settings on every call rather than a value fixed at construction.
     */
    private val sessionTokenManager = SessionTokenManager(api, ::getAuthHost, onCredentialChanged)

    /**
     * Collects the link parameters into a sorted map and adds the device id inside an asynchronous
     * callback. It then signs the query and opens it with ACTION_VIEW. Nothing is returned, and
     * failures are only logged.
     */
    fun openHub(page: MRGSMyGamesHubPage?, user: MRGSUser?, token: MRGSAccessToken?) {
        // The case-insensitive order fixes the key order that gets hashed. For example, appBuild,
        // appId, appsflyerId and appVersion sort in that order. Keys that differ only by case
        // would overwrite each other.
        val params = TreeMap<String, String>(Comparator { o1, o2 -> o1.compareTo(o2, ignoreCase = true) })
        params["t"] = "" + MRGS.timeUnix()
        params["platform"] = "Android"
        // The value is read from a JVM system property and is sent only when it is set and
        // non-empty.
        System.getProperty("mrgs.mygames.operdev")?.let {
            if (it.isNotEmpty()) {
                params["cookie"] = it
            }
        }

        val application = MRGSApplication.getInstance()

        val appId = application.appId
        params["appId"] = appId

        val appVersion = application.applicationVersion
        if (!appVersion.isNullOrEmpty()) {
            params["appVersion"] = appVersion
        }

        val appBuild = application.applicationBuild
        if (!appBuild.isNullOrEmpty()) {
            params["appBuild"] = appBuild
        }

        // user info
        val users = MRGSUsers.getInstance()
        val userId = users.currentUserId
        if (!userId.isNullOrEmpty()) {
            params["userId"] = userId
        }

        val nickname = users.nickname
        if (!nickname.isNullOrEmpty()) {
            params["nickname"] = nickname
        }

        // device info
        val device = MRGSDevice.getInstance()
        val country = device.country
        if (!country.isNullOrEmpty()) {
            params["country"] = country
        }

        val language = device.language
        if (!language.isNullOrEmpty()) {
            params["language"] = language
        }

        val appsFlyerId = DeviceUtils.getAppsFlyerId()
        if (!appsFlyerId.isNullOrEmpty()) {
            params["appsflyerId"] = appsFlyerId
        }

        // Page parameters are sorted by key. Entries with an empty key or an empty string value
        // are dropped. For example, {b=2, a=1, c=""} becomes "a=1&b=2". If nothing remains, no
        // path key is added.
        if (page != null) {
            var path = ""
            for ((key, value) in page.getParams().toSortedMap()) {
                if (key.isNotEmpty() && value.toString().isNotEmpty()) {
                    if (path.isNotEmpty()) path += "&"
                    path += key + "=" + value
                }
            }
            // The page parameters are joined into one string, sent as a single "path" value; it is
            // URL-encoded with the other values below, so its "&" and "=" do not split the outer
            // query.
            path.ifEmpty { null }?.let {
                params["path"] = it
            }
        }

        if (user != null) {
            user.userId?.ifEmpty { null }?.let {
                params["mygamesUserId"] = it
            }
        }

        // An expired token is left out entirely rather than sent.
        if (token != null && !AuthUtils.isExpired(token)) {
            params["mygamesAccessToken"] = token.accessToken
        }

        DeviceUtils.getGPStoreCountryCode()?.let {
            if (it.isNotEmpty()) {
                params["storeCountryCode"] = it
            }
        }

        settings.host?.ifEmpty { null }?.let {
            params["host"] = try {
                Uri.parse(it).host!!
            } catch (e: Exception) {
                it
            }
        }

        // get OpenUDID
        device.getOpenUDID { openuuid: String? ->
            params["deviceId"] = openuuid!!
            var req = ""
            // Iterating the TreeMap yields keys in case-insensitive alphabetical order, which
            // fixes the order of the string that gets hashed. Each value is URL-encoded, so an "&",
            // "=", "#" or space in it stays inside that value.
            for ((key, value) in params) {
                if (req.isNotEmpty()) req += "&"
                req += key + "=" + Uri.encode(value)
            }
            // The hash covers the query string exactly as it is sent, with two more values
            // appended after "&". The hash itself is appended after signing, so it is not part of
            // the signed string.
            val hash = MRGS.md5(req + "&" + MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT) + "&" + MRGSApplication.getInstance().appSecret)
            val mrgs = MRGService.getInstance() as MRGServiceImpl
            val url = mrgs.getHost().getMRGSHost() + "pub/mygamesHub.php?" + req + "&hash=" + hash
            try {
                // The query carries the access token, so only the address part is logged.
                MRGSLog.d("MRGSMyGamesAuth try to open MyGames Hub: " + url.substringBefore('?'))
                val context = MRGService.getAppContext()
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // NEW_TASK is needed because the activity is started from the application context,
                // not from an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (e: Exception) {
                MRGSLog.error("MRGSMyGamesAuth couldn't open MyGames Hub, cause: ", e)
            }
        }
    }

    internal fun getAuthHost(): String {
        val settingsHost = settings.host
        return if (settingsHost.isNullOrEmpty() ||
                !settingsHost.startsWith("http://") && !settingsHost.startsWith("https://")) {
            val host = if (settingsHost.isNullOrEmpty().not()) {
                "account.$settingsHost"
            } else {
                "account.my.games"
            }
            if (settings.isDevEnvironment()) {
                host.replace("account.", "account.dev-")
            } else {
                host
            }
        } else {
            Uri.parse(settingsHost).host!!
        }
    }

    /**
     * The callback is used only when WebView is missing. Otherwise the outcome arrives later
     * through the session-token checking and onCredentialChanged.
     */
    fun subscribe(activity: Activity, email: String?, callback: ((MRGSError) -> Unit)?) {
        coroutineScope.launch {
            if (activity.isWebViewAvailable()) {
                val authHost = getAuthHost()
                val urlBuilder = Uri.parse("https://$authHost")
                    .buildUpon()
                    .path("/subscription/")
                    .appendQueryParameter("client_id", settings.clientId)
                    .appendQueryParameter("lang", getLocale())
                    .appendQueryParameter("country", MRGSDevice.getInstance().country)
                    .appendQueryParameter("language", MRGSDevice.getInstance().language)

                if (!email.isNullOrEmpty()) {
                    urlBuilder.appendQueryParameter("email", email)
                }
                val users = MRGSUsers.getInstance()
                val userId = users.currentUserId
                if (userId.isNullOrEmpty().not()) {
                    urlBuilder.appendQueryParameter("ingame_id", userId)
                }

                // This cast requires the shared instance to be MyGamesWrapper. As in openHub, an
                // expired token is not sent.
                val accessToken = (MRGSMyGames.getInstance() as MyGamesWrapper).accessToken
                if (accessToken != null && AuthUtils.isExpired(accessToken).not()) {
                    urlBuilder.appendQueryParameter("access_token", accessToken.accessToken)
                }

                // Generate String token = deviceId + "-" + UUID + (user_id) ? "-" + user_id : "";
                val sessionTokenBuilder = StringBuilder()
                // With device id "d" and user "u", the token is "d-<uuid>-u". With neither, it is
                // just the UUID. The random part makes each subscribe call produce a new token.
                val openUDID = MRGSDevice.getInstance().getDeviceId()
                if (openUDID.isNullOrEmpty().not()) {
                    sessionTokenBuilder.append(openUDID).append("-")
                }
                sessionTokenBuilder.append(UUID.randomUUID().toString())
                if (userId.isNullOrEmpty().not()) {
                    sessionTokenBuilder.append("-").append(userId)
                }
                val sessionToken = sessionTokenBuilder.toString()

                urlBuilder.appendQueryParameter("session_token", sessionToken)
                val url = urlBuilder.build().toString()

                MyGamesSubscriptionActivity.start(
                        context = activity,
                        url = url,
                        event = object : MyGamesSubscriptionActivity.OnSubscriptionEvent {
                            // Closing the page is handled the same way as pressing continue, so
                            // checking starts either way.
                            override fun onClosed() = onContinuePressed()

                            override fun onContinuePressed() {
                                // The token is stored before checking is launched, so the checker
                                // polls with this attempt's token.
                                setSessionToken(sessionToken)
                                runSessionTokenChecking()
                            }
                        }
                )
            } else {
                callback?.let {
                    withContext(Dispatchers.Main) { it(AuthErrors.apiError("WebView is not available.")) }
                }
            }
        }
    }

    /**
     * The callback always runs on the main thread. If the user is not logged in, it gets false and
     * a not-logged-in error with no request made. Any exception from getUser or the API gives
     * false and an API error carrying the exception message.
     */
    fun isSubscribed(callback: BiConsumer<Boolean, MRGSError?>) {
        coroutineScope.launch {
            val auth: MRGSAuthentication = MRGSMyGames.getInstance()
            if (!auth.isLoggedIn) {
                withContext(Dispatchers.Main) {
                    callback.accept(false, AuthErrors.notLoggedIn())
                }
            } else {
                try {
                    val user = auth.getUser()
                    val projectUserId = MRGSUsers.getInstance().currentUserId
                    val language = MRGSDevice.getInstance().language
                    // The host is normalised the same way as in openHub and is null when
                    // settings.host is null or empty. It is not the value from getAuthHost.
                    val host = settings.host?.ifEmpty { null }?.let {
                        try {
                            Uri.parse(it).host!!
                        } catch (e: Exception) {
                            it
                        }
                    }

                    val isSubscribed = api.isSubscribed(
                        myGameUserId = user.userId,
                        lang = language,
                        authHost = host,
                        inGameUserId = projectUserId
                    )
                    withContext(Dispatchers.Main) {
                        callback.accept(isSubscribed, null)
                    }
                } catch (e: Exception) {
                    MRGSLog.error("MRGSMyGamesAuth#isSubscribed failed, cause: ", e)
                    withContext(Dispatchers.Main) {
                        callback.accept(false, AuthErrors.apiError(e.message))
                    }
                }
            }
        }
    }

    fun setSessionToken(token: String?) = sessionTokenManager.setSessionToken(token)
    /**
     * This and runSessionTokenChecking launch in the scope and return at once. setSessionToken and
     * stopSessionTokenChecking run directly on the caller's thread.
     */
    fun restoreAndRunSessionTokenChecking() {
        coroutineScope.launch {
            sessionTokenManager.restoreAndRunSessionTokenChecking()
        }
    }
    fun runSessionTokenChecking() {
        coroutineScope.launch {
            sessionTokenManager.runSessionTokenChecking()
        }
    }
    fun stopSessionTokenChecking() = sessionTokenManager.stopSessionTokenChecking()

    /**
     * Builds a language_REGION string from the device language. "en" is special-cased to "en_US".
     * Other languages repeat the code in upper case, so "ru" gives "ru_RU".
     */
    internal fun getLocale(): String {
        val language = MRGSDevice.getInstance().language
        return if (language == "en") {
            "en_US"
        } else {
            language + '_' + language.uppercase(Locale.getDefault())
        }
    }
}
