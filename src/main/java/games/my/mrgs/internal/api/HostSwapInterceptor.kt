/*
 * Redirects requests to the provider's current hosts while the provider is enabled. A request
 * already aimed at the current host or the current API host passes unchanged. Any other host is
 * swapped for the API host when ApiUtils classifies it as one, and for the current host otherwise.
 * Each IOException from the chain is reported to provider.onHandle with the request URL and then
 * rethrown.
 */
package games.my.mrgs.internal.api

import android.net.Uri
import games.my.mrgs.MRGSLog
import java.io.IOException

internal class HostSwapInterceptor(
    private val provider: HostProvider = HostProvider.getInstance()
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain?): HttpResponse {
        if (chain == null) throw NullPointerException("Chain is null")

        // When disabled, the request skips proceed(), so its IO failures are not reported to the
        // provider.
        if (!provider.isEnabled) return chain.proceed(chain.request())

        val request = chain.request()

        val host = request.url.host

        val currentHost = provider.currentHost
        val apiHost = provider.currentApiHost

        if (host == currentHost || host == apiHost) {
            return proceed(chain, request)
        }

        // Requests to any other host are redirected to the current (API) host.
        val isApiHost = ApiUtils.isApiHost(host)
        val swapHost = if (isApiHost) apiHost else currentHost

        val newUrl = try {
            Uri.parse(request.url().toString()).buildUpon()
                .authority(swapHost)
                .build()
                .toString()
        } catch (e: Exception) {
            MRGSLog.error("HostSwap couldn't change host $host to $swapHost")
            return proceed(chain, request)
        }

        val newRequest = request.newBuilder().url(newUrl).build()

        return proceed(chain, newRequest)
    }

    private fun proceed(chain: Interceptor.Chain, request: HttpRequest): HttpResponse {
        try {
            return chain.proceed(request)
        } catch (ioe: IOException) {
            val url = request.url.toString()
            provider.onHandle(url, ioe)
            // Rethrowing lets the caller still see the failure after the provider has been told.
            throw ioe
        }
    }
}
