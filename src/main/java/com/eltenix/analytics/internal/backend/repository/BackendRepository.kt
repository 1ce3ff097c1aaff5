/*
 * Sends the SDK's backend requests as POSTs (remote config, offers, identification, analytics
 * config, report upload and receipt verification) and turns each response into a typed result.
 * Each public method passes two lambdas: one builds the request for a given host, the other maps
 * the response. executeWithHostFallback sends to the resolver's current host and classifies the
 * outcome. It then either fails on no internet, or asks the resolver for another host and starts
 * again, or clears the exhaustion mark and hands the response to the mapper. Host state lives in
 * hostResolver and is shared by all calls, and unwrapOrLog swaps a failed Result for each method's
 * error value.
 */
package com.eltenix.analytics.internal.backend.repository

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.core.content.ContextCompat
import com.eltenix.analytics.external.anticheat.DTDReceiptStatus
import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.backend.BackendConfig
import com.eltenix.analytics.internal.backend.ConfigErr
import com.eltenix.analytics.internal.backend.repository.contentbuilder.IContentBuilder
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.network.INetwork
import com.eltenix.analytics.internal.network.IRequestBuilder
import com.eltenix.analytics.internal.network.Response
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import org.json.JSONObject

internal class BackendRepository(
    private val network: INetwork,
    private val contentBuilder: IContentBuilder,
    private val jsonParser: IJsonParser,
    private val hostResolver: IHostResolver,
    private val context: Context,
) : IBackendRepository {

    /**
     * Each public method posts to one of these paths, appended straight onto the host string
     * returned by hostResolver.
     */
    private companion object {
        const val configEndPoint = "/v2/analytics/config"
        const val abTestConfigPoint = "/v2/remoteconfig/get"
        const val abTestOfferPoint = "/v2/remoteconfig/offer"
        const val identificationPoint = "/v2/analytics/identification"

        const val analyticsEndPoint = "/v2/analytics/report"

        const val verifyPaymentEndPoint = "/v2/verify/payment"
    }

    /**
     * Outcome of classifyResponse that tells executeWithHostFallback whether to give up, switch
     * host or hand the response on.
     */
    sealed class ResponseAction {
        object NoInternet : ResponseAction()

        object Proceed : ResponseAction()

        data class Retry(val ex: Throwable) : ResponseAction()
    }

    // Connection failures and HTTP 451 trigger a switch to the next host
    private fun classifyResponse(response: Response): ResponseAction = when {
        // hasInternet returns null when it can't tell (no permission or an exception), and the
        // comparison with false lets null fall through to the checks below instead of counting as
        // offline.
        response is Response.ResponseDataReadError && hasInternet(context) == false ->
            ResponseAction.NoInternet
        // A read error whose cause chain has no network exception is not retried; it reaches the
        // else branch and goes to the method's own handler.
        response is Response.ResponseDataReadError && isConnectionError(response.throwable) ->
            ResponseAction.Retry(response.throwable)
        // 451 is the only HTTP status that causes a host switch; every other error code goes to
        // the handler unchanged.
        response is Response.ResponseError && response.responseCode == 451 ->
            ResponseAction.Retry(Throwable("Host is unavailable (451 Unavailable For Legal Reasons)"))
        else -> ResponseAction.Proceed
    }

    /**
     * Recurses through retryOnNextHost, so the attempts stop only when a response is not
     * classified as Retry or when the resolver reports Exhausted.
     */
    private fun <T> executeWithHostFallback(
        requestBuilder: (String) -> IRequestBuilder,
        handleResponse: (Response) -> Result<T>,
    ): Result<T> {
        val currentHost = hostResolver.currentHost()
        // The request is rebuilt for each attempt because the builder lambda binds the URL to the
        // host it is given.
        val response = requestBuilder(currentHost).build().send()

        return when (val action = classifyResponse(response)) {
            is ResponseAction.NoInternet -> Result.failure(Throwable("[Backend Module] No internet connection"))

            is ResponseAction.Retry -> retryOnNextHost(
                currentHost,
                requestBuilder,
                handleResponse,
                action.ex,
            )

            is ResponseAction.Proceed -> {
                // Any response that is kept, including an HTTP error other than 451, counts as the
                // host working and resets the exhaustion state in the resolver.
                hostResolver.clearExhaustion()
                handleResponse(response)
            }
        }
    }

    /**
     * failedHost lets the resolver tell whether the current host has already moved on;
     * AlreadySwitched retries on the new current host without logging a switch.
     */
    private fun <T> retryOnNextHost(
        failedHost: String,
        requestBuilder: (String) -> IRequestBuilder,
        handleResponse: (Response) -> Result<T>,
        responseError: Throwable,
    ): Result<T> = when (val result = hostResolver.switchToNextHost(failedHost)) {
        is HostSwitchResult.Switched -> {
            Logger.info("[Backend Module] Switched from ${result.from} to ${result.to}")
            executeWithHostFallback(requestBuilder, handleResponse)
        }

        is HostSwitchResult.AlreadySwitched -> {
            executeWithHostFallback(requestBuilder, handleResponse)
        }

        is HostSwitchResult.Exhausted -> {
            if (hostResolver.markExhaustionIfNeeded()) {
                val message = if (hostResolver.hasFallbacks) {
                    "[Backend Module] No more fallback hosts available"
                } else {
                    "[Backend Module] Primary host unavailable"
                }
                Logger.error(message)
            }
            // Returns the original connection error or the 451 throwable, not the exhaustion
            // message; unwrapOrLog then logs its message as a warning.
            Result.failure(responseError)
        }
    }

    /**
     * Logs a failure's message, if it has one, at warning level, then returns the lazily built
     * default; a success passes its value through.
     */
    private fun <T> Result<T>.unwrapOrLog(default: () -> T) =
        this.onFailure { ex -> ex.message?.let { Logger.warning("[Backend Module] $it") } }
            .getOrElse { default() }

    /**
     * Maps the server status code onto a receipt status; any unknown code, for example 5 or -1, is
     * treated the same as 2.
     */
    private fun getReceiptStatus(status: Long) = when (status) {
        0L -> DTDReceiptStatus.ReceiptValid
        1L -> DTDReceiptStatus.ReceiptNotValid
        2L -> DTDReceiptStatus.ReceiptServerError
        else -> DTDReceiptStatus.ReceiptServerError
    }

    /**
     * Returns true only when the active network has both INTERNET and VALIDATED. A network with
     * INTERNET but not VALIDATED gives false, which classifyResponse treats as NoInternet.
     */
    fun hasInternet(context: Context): Boolean? {
        return try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // No active network, or no capabilities for it, counts as offline (false), not
                // unknown.
                val network = connectivityManager.activeNetwork ?: return false
                val activeNetwork = connectivityManager.getNetworkCapabilities(network) ?: return false
                activeNetwork.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && activeNetwork.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            } else {
                null
            }
        } catch (e: Exception) {
            Logger.error("[Backend Module] Can't check internet connection", e)
            null
        }
    }

    // Walks the cause chain (at most 20 levels, stopping on cycles) looking for a network failure
    private fun isConnectionError(error: Throwable?): Boolean {
        var cause: Throwable? = error
        var hops = 0
        val visited = mutableSetOf<Throwable>()
        // Set.add returns false on a throwable already seen, which ends the walk on a cause cycle
        // such as an exception that is its own cause.
        while (cause != null && hops < 20 && visited.add(cause)) {
            when (cause) {
                is UnknownHostException,
                is ConnectException,
                is NoRouteToHostException,
                is SocketTimeoutException,
                is InterruptedIOException,
                is SocketException,
                is SSLException,
                is ProtocolException,
                -> return true
            }
            cause = cause.cause
            hops++
        }
        return false
    }

    /**
     * A read error that was not retried, or any other response type, gives RemoteConfigErr; only
     * ResponseError logs its status code and message.
     */
    override fun requestABTestConfig(appId: String, message: BackendMessage): RemoteConfigSealedClass = executeWithHostFallback(
        { host ->
            network.post(host + abTestConfigPoint).also {
                it.setQueryParam("appId", appId)
                it.setContent(contentBuilder.getContent(message.data, message.id))
            }
        },
        { response ->
            Result.success(
                when (response) {
                    is Response.ResponseResult -> jsonParser.parseRemoteConfig(response.result)

                    is Response.ResponseError -> {
                        Logger.error("[Backend Module] ${response.responseCode} ${response.responseMessage}")
                        RemoteConfigErr
                    }

                    else -> RemoteConfigErr
                },
            )
        },
    ).unwrapOrLog { RemoteConfigErr }

    /**
     * Same flow as requestABTestConfig, but the body is parsed as an offer and every failure gives
     * OfferErr.
     */
    override fun requestABTestOffer(appId: String, message: BackendMessage): AbTestOffer = executeWithHostFallback(
        { host ->
            network.post(host + abTestOfferPoint).also {
                it.setQueryParam("appId", appId)
                it.setContent(contentBuilder.getContent(message.data, message.id))
            }
        },
        { response ->
            Result.success(
                when (response) {
                    is Response.ResponseResult -> jsonParser.parseAbTestOffer(response.result)
                    is Response.ResponseError -> {
                        Logger.error("[Backend Module] ${response.responseCode} ${response.responseMessage}")
                        OfferErr
                    }

                    else -> OfferErr
                },
            )
        },
    ).unwrapOrLog { OfferErr }

    /**
     * Unlike the other requests, the mapping keeps the failure kinds apart: no-retry, read error
     * (no connection), HTTP error with its code, and anything else. A failed Result, from being
     * offline or from running out of hosts, also becomes BackendUserDataNoConnection.
     */
    override fun requestBackendUserData(appId: String, message: BackendMessage): BackendUserData = executeWithHostFallback(
        { host ->
            network.post(host + identificationPoint).also {
                it.setQueryParam("appId", appId)
                it.setContent(contentBuilder.getContent(message.data, message.id))
            }
        },
        { response ->
            Result.success(
                when (response) {
                    is Response.ResponseResult -> jsonParser.parseBackendUserData(response.result)

                    is Response.DoNotRetryIdentification -> DoNotRetryBackendUserData

                    is Response.ResponseDataReadError -> BackendUserDataNoConnection

                    is Response.ResponseError -> BackendUserDataErrorWithResponse(response.responseCode, response.responseMessage)

                    else -> BackendUserDataError
                },
            )
        },
    ).unwrapOrLog { BackendUserDataNoConnection }

    /**
     * Same flow as requestABTestConfig, with every failure mapped to ConfigErr.
     */
    override fun requestConfig(appId: String, message: BackendMessage): BackendConfig = executeWithHostFallback(
        { host ->
            network.post(host + configEndPoint).also {
                it.setQueryParam("appId", appId)
                it.setContent(contentBuilder.getContent(message.data, message.id))
            }
        },
        { response ->
            Result.success(
                when (response) {
                    is Response.ResponseResult -> jsonParser.parseConfig(response.result)
                    is Response.ResponseError -> {
                        Logger.error("[Backend Module] ${response.responseCode} ${response.responseMessage}")
                        ConfigErr
                    }

                    else -> ConfigErr
                },
            )
        },
    ).unwrapOrLog { ConfigErr }

    /**
     * Any ResponseResult counts as Success; the body is not read.
     */
    override fun sendAnalytics(appId: String, message: BackendMessage, reportUuid: String): AnalyticsReport = executeWithHostFallback(
        { host ->
            network.post(host + analyticsEndPoint).also {
                it.setQueryParam("appId", appId)
                it.setContent(contentBuilder.getContent(message.data, message.id))
                // The builder runs again on each host attempt, so every retry carries the same
                // reportUuid.
                it.setRequestIdentifier(reportUuid)
            }
        },
        { response ->
            Result.success(
                when (response) {
                    is Response.ResponseResult -> {
                        AnalyticsReport.Success
                    }
                    is Response.ResponseError -> {
                        // Passes an explicit null throwable, so only the status code and message
                        // are logged.
                        Logger.error("[Backend Module] Failed to send Report [$reportUuid] with status code: ${response.responseCode} ${response.responseMessage}", null)
                        AnalyticsReport.Error
                    }
                    is Response.ResponseDataReadError -> {
                        // Reached only for read errors that classifyResponse did not retry,
                        // meaning the cause chain held no network exception.
                        Logger.error("[Backend Module] Report [$reportUuid] submission failed: ${response.throwable.message}")
                        AnalyticsReport.Error
                    }
                    else -> AnalyticsReport.Error
                },
            )
        },
    ).unwrapOrLog { AnalyticsReport.Error }

    override fun sendVerifyReceipt(
        appId: String,
        message: BackendMessage,
    ): DTDVerifyResponse = executeWithHostFallback(
        { host ->
            network.post(host + verifyPaymentEndPoint).also {
                it.setQueryParam("appId", appId)
                it.setContent(contentBuilder.getContent(message.data, message.id))
            }
        },
        { response ->
            Result.success(
                try {
                    // The try covers the JSON parsing, so a malformed body or a missing status
                    // field is caught below and reported as an internal error, not thrown to the
                    // caller.
                    when (response) {
                        is Response.ResponseResult -> response.let { result ->
                            val json = JSONObject(result.result)
                            val status = json.getLong("status")
                            // isNull is true when the key is absent or holds JSON null, giving an
                            // empty string. For example {"status":1,"verificationResult":null}
                            // yields ReceiptNotValid with "".
                            val verificationResult = if (json.isNull("verificationResult")) "" else json.getString("verificationResult")
                            val resp = DTDVerifyResponse(getReceiptStatus(status), verificationResult)
                            Logger.info("[Backend Module] Receipt verification result: \n\t$resp")
                            resp
                        }
                        is Response.ResponseError -> {
                            Logger.error("[Backend Module] Failed to send receipt, status code: ${response.responseCode}")
                            // An HTTP error is reported as a server error, while read errors and
                            // other response types give an internal error in the else branch.
                            DTDVerifyResponse(DTDReceiptStatus.ReceiptServerError, null)
                        }
                        else -> {
                            Logger.error("[Backend Module] Failed to send receipt")
                            DTDVerifyResponse(DTDReceiptStatus.ReceiptInternalError, null)
                        }
                    }
                } catch (e: Exception) {
                    // Catches any exception thrown while mapping the response and returns
                    // ReceiptInternalError.
                    Logger.error("[Backend Module] Can't build request for verification of receipt. Error:", e)
                    DTDVerifyResponse(DTDReceiptStatus.ReceiptInternalError, null)
                },
            )
        },
    ).unwrapOrLog { DTDVerifyResponse(DTDReceiptStatus.ReceiptInternalError, null) }
}
