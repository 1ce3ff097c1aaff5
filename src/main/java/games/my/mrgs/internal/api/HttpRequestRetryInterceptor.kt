/*
 * Tags each outgoing request with a User-Agent and a fresh request-id header, sends it down the
 * chain, and repeats the send while the retry configuration accepts the latest response or thrown
 * error. A retry configuration attached to the request overrides the one built from the
 * constructor block. Between attempts it sleeps for the configured delay. After a response-driven
 * retry it also swaps the request id and records the previous id plus the response code and
 * message. The returned response is stamped with start and end times that span every attempt.
 */
package games.my.mrgs.internal.api

import games.my.mrgs.MRGS
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.utils.MRGSPair

/**
 * The block runs once against a fresh Configuration, which then serves every request that carries
 * no configuration of its own.
 */
internal class HttpRequestRetryInterceptor(block: (HttpRequestRetry.Configuration.() -> Unit)) : Interceptor {

    private val retryConfig: HttpRequestRetry.Configuration

    init {
        val conf = HttpRequestRetry.Configuration()
        conf.block()
        retryConfig = conf
    }

    override fun intercept(chain: Interceptor.Chain): HttpResponse {
        var response: HttpResponse? = null
        // The id comes from MRGS.generateUniqueId on each intercept call, so separate logical
        // requests never share the starting id.
        val request = withRequestId(withUserAgent(chain.request()))
        var requestToPerform: HttpRequest = request

        // The decision callbacks below receive chain.request(), the request as it entered, not the
        // copy with the added headers.
        val retryConfiguration: HttpRequestRetry.Configuration = chain.request().retryConfiguration
            ?: this.retryConfig

        val maxRetries: Int = retryConfiguration.maxRetries
        var attempt: Int = 0
        val requestStartTime = System.currentTimeMillis()
        var lastException: Throwable? = null

        while (true) {
            try {
                response = chain.proceed(requestToPerform)
                // Attempts are numbered from 0, so with maxRetries = 2 the request is sent three
                // times. The third response is returned without asking shouldRetry.
                if (attempt >= maxRetries) {
                    return response.newBuilder()
                        .startTimeDirty(requestStartTime)
                        .endTimeDirty(System.currentTimeMillis())
                        .build()
                }

                val shouldRetry = retryConfiguration.shouldRetry(HttpRequestRetry.ShouldRetryContext(attempt), chain.request(), response)
                if (!shouldRetry) {
                    return response.newBuilder()
                        .startTimeDirty(requestStartTime)
                        .endTimeDirty(System.currentTimeMillis())
                        .build()
                }
            } catch (exception: Throwable) {
                lastException = exception
                // An earlier attempt's response no longer describes this failure.
                response = null
                // An exception on the last allowed attempt propagates to the caller as is.
                if (attempt >= maxRetries) {
                    throw exception
                }
                val shouldRetry = retryConfiguration.shouldRetryOnException(HttpRequestRetry.ShouldRetryContext(attempt), chain.request(), exception)
                if (!shouldRetry) {
                    throw exception
                }
            }

            // The counter is raised before the delay is computed, so delayMillis sees 1 for the
            // first retry, 2 for the second, and so on.
            attempt++

            val delayTimeMs = retryConfiguration.delayMillis(HttpRequestRetry.DelayContext(chain.request(), response, lastException), attempt)
            ThreadUtils.sleepSafe(delayTimeMs.toLong())

            // After an exception the same request is sent again unchanged; after a response the
            // request id is swapped.
            response?.let {
                requestToPerform = swapRequestId(requestToPerform, it) ?: continue
            }
        }
    }

    private fun withUserAgent(request: HttpRequest): HttpRequest {
        return request.newBuilder()
            .addHeader("User-Agent", "MRGSHTTPRequest")
            .build()
    }

    private fun withRequestId(request: HttpRequest): HttpRequest {
        return request.newBuilder()
            .addHeader("mrgs-request-unique-id", MRGS.generateUniqueId()).build()
    }

    // Replaces the request id with a fresh one and records the previous id and failure reason.
    private fun swapRequestId(request: HttpRequest, response: HttpResponse): HttpRequest {
        // Only the first header named mrgs-request-unique-id is taken as the previous id.
        var pair: MRGSPair<String, String>? = null
        for (item: MRGSPair<String, String> in request.headers()) {
            if (item.first == "mrgs-request-unique-id") {
                pair = item
                break
            }
        }

        pair?.let {
            request.headers.remove(it)
        }

        // For example, a 503 with message "Service Unavailable" yields "code: 503 message: Service
        // Unavailable".
        val msg = "code: ${response.code()} message: ${response.message()}"
        return request.newBuilder()
            .addHeader("mrgs-request-unique-id", MRGS.generateUniqueId())
            .addHeader("mrgs-previous-request-identifier", pair?.let { it.second } ?: "")
            .addHeader("mrgs-previous-request-fail-reason", msg)
            .build()
    }
}
