/*
 * Implements ServerApi over HTTP and runs each call on the IO dispatcher. checkAuthentication
 * posts the session token to the project's checkConfirm endpoint and builds Credentials from the
 * returned user data and tokens. isSubscribed queries the subscriptions endpoint and reads a
 * single flag. Both throw MRGSHttpException on an unsuccessful response instead of returning a
 * value.
 */
package games.my.mrgs.authentication.mygames.internal.api

import android.net.Uri
import games.my.mrgs.MRGS
import games.my.mrgs.authentication.internal.AuthToken
import games.my.mrgs.authentication.internal.Credentials
import games.my.mrgs.authentication.mygames.MRGSMyGames
import games.my.mrgs.internal.MRGSHost
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.MediaType
import games.my.mrgs.internal.api.exceptions.MRGSHttpException
import games.my.mrgs.internal.api.retry
import games.my.mrgs.internal.utils.getErrorMessage
import games.my.mrgs.internal.utils.makeHttpRequest
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class ServerApiImp(
    private val projectId: String,
    private val host: MRGSHost
) : ServerApi {

    override suspend fun checkAuthentication(
        sessionToken: String,
        authHost: String,
        userId: String?
    ): Credentials = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("sessionToken", sessionToken)
            put("host", authHost)
            // putOpt skips a null userId, so the key is left out rather than sent as null.
            putOpt("userId", userId)
        }
        val request = HttpRequest.Builder()
            .url(host.makeEndpoint(projectId, "/myGamesAuth/checkConfirm/"))
            .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, body.toString()))
            .retry { retryOnServerErrors() }
            .build()

        val response = request.makeHttpRequest()
        if (!response.isSuccessful()) {
            val code = response.code()
            val errorMessage = response.getErrorMessage()
            // HTTP 410 gets its own exception type, so callers can tell a reused session token
            // apart from other HTTP failures.
            if (code == HttpURLConnection.HTTP_GONE) {
                throw SessionTokenAlreadyUsedException(errorMessage)
            }
            throw MRGSHttpException(code, errorMessage)
        }

        // If response, userData, accessToken or refreshToken is missing, the get calls throw
        // JSONException.
        val root = JSONObject(response.body()!!)
        val resp = root.getJSONObject("response")
        val userData = resp.getJSONObject("userData")

        val user = ParseUtils.parseUser(userData)
        // The refresh token is stored as the token secret. The expiration is MRGS.timeUnix() plus
        // expires_in read from userData; without that key the offset is 0, so the expiration
        // equals MRGS.timeUnix().
        val token = AuthToken.builder(MRGSMyGames.SOCIAL_ID)
            .withAccessToken(resp.getString("accessToken"))
            .withTokenSecret(resp.getString("refreshToken"))
            .withExpirationDate(MRGS.timeUnix() + userData.optLong("expires_in", 0L))
            .build()

        Credentials(MRGSMyGames.SOCIAL_ID).apply {
            this.user = user
            this.accessToken = token
        }
    }

    override suspend fun isSubscribed(
        myGameUserId: String,
        lang: String,
        authHost: String?,
        inGameUserId: String?
    ): Boolean = withContext(Dispatchers.IO) {
        // host and ingameUserId are appended only when non-empty, so null and "" are treated
        // alike. For example, authHost "" adds no host parameter.
        val uriBuilder = Uri.parse(host.makeEndpoint(projectId, "/subscriptions/get/")).buildUpon().apply {
            appendQueryParameter("userId", myGameUserId)
            appendQueryParameter("lang", lang)
            if (!authHost.isNullOrEmpty()) {
                appendQueryParameter("host", authHost)
            }
            if (!inGameUserId.isNullOrEmpty()) {
                appendQueryParameter("ingameUserId", inGameUserId)
            }
        }

        // Unlike checkAuthentication, this request configures no retry.
        val request = HttpRequest.Builder()
            .url(uriBuilder.build().toString())
            .get()
            .build()

        val response = request.makeHttpRequest()
        if (!response.isSuccessful()) {
            val code = response.code()
            val errorMessage = response.getErrorMessage()
            throw MRGSHttpException(code, errorMessage)
        }

        val root = JSONObject(response.body()!!)
        val respJSON = root.getJSONObject("response")
        // getBoolean throws JSONException if exist_profile is absent, or is neither a boolean nor
        // a "true"/"false" string.
        respJSON.getBoolean("exist_profile")
    }
}
