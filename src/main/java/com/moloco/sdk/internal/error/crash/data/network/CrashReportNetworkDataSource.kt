/*
 * Sends one crash envelope per call and reduces the HTTP outcome to a ResponseResult. send builds
 * the POST, and parseResponse maps the status code. For a 429 status, parseRetryAfter turns
 * Retry-After into a delay in milliseconds, and the date form is measured against the injected
 * nowMillis clock. The class holds no mutable state, so calls do not depend on each other.
 */
package com.moloco.sdk.internal.error.crash.data.network

import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.error.crash.model.EnvelopeBuilder
import com.moloco.sdk.internal.scheduling.DispatcherProvider
import com.moloco.sdk.internal.scheduling.defaultDispatcherProvider
import com.moloco.sdk.xenoss.sdkdevkit.android.core.requestTimeout
import io.ktor.client.HttpClient
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.zip.GZIPOutputStream
import kotlin.io.use
import kotlin.text.Charsets
import kotlinx.coroutines.withContext

/**
 * Posts Sentry crash envelopes with [httpClient] on [dispatcherProvider]'s IO dispatcher. The body is
 * gzipped (with the `Content-Encoding: gzip` header) when compression succeeds. Any exception other
 * than cancellation yields [ResponseResult.Failure].
 */
internal class CrashReportNetworkDataSource(
    private val httpClient: HttpClient,
    private val authHeader: String? = null,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val dispatcherProvider: DispatcherProvider = defaultDispatcherProvider(),
) : CrashReportDataSource {

    override suspend fun send(url: String, payload: ByteArray): ResponseResult? =
        withContext(dispatcherProvider.io) {
            try {
                // runCatching keeps a compression error from aborting the send: gzipped stays null
                // and the raw payload goes out without a Content-Encoding header.
                val gzipped = runCatching { gzip(payload) }.getOrNull()
                MolocoLogger.info(
                    TAG,
                    "POST crash envelope → $url (${payload.size} bytes" +
                        (gzipped?.let { ", gzip ${it.size} bytes" } ?: "") +
                        ", auth=${authHeader != null})",
                )
                MolocoLogger.debugBuildLog(TAG, "Crash envelope body:\n${String(payload, Charsets.UTF_8)}")
                val response = httpClient.post(url) {
                    setBody(gzipped ?: payload)
                    if (gzipped != null) {
                        // This header is added only for the compressed body, so the server never
                        // tries to inflate plain bytes.
                        headers { append(HttpHeaders.ContentEncoding, GZIP_ENCODING) }
                    }
                    contentType(ContentType.parse(EnvelopeBuilder.CONTENT_TYPE))
                    authHeader?.let { auth -> headers { append(SentryDsn.SENTRY_AUTH_HEADER, auth) } }
                    requestTimeout(REQUEST_TIMEOUT_MS)
                }
                MolocoLogger.info(TAG, "Crash envelope response: ${response.status.value} from $url")
                parseResponse(response)
            } catch (ce: CancellationException) {
                // CancellationException is itself an Exception, so this clause must come first;
                // otherwise coroutine cancellation would be swallowed and reported as Failure.
                throw ce
            } catch (e: Exception) {
                MolocoLogger.error(TAG, "Crash report POST failed", e)
                ResponseResult.Failure
            }
        }

    private fun parseResponse(response: HttpResponse): ResponseResult {
        val status = response.status.value
        // The 429 case is tested before the 400..499 range, so a rate limit becomes RateLimited
        // rather than ClientError; 1xx, 3xx and 5xx all fall through to Failure.
        return when {
            status in 200..299 -> ResponseResult.Success
            status == HTTP_TOO_MANY_REQUESTS -> {
                val header = response.headers[HttpHeaders.RetryAfter]
                ResponseResult.RateLimited(parseRetryAfter(header))
            }
            status in 400..499 -> ResponseResult.ClientError(status)
            else -> ResponseResult.Failure
        }
    }

    /** Retry-After as a delay in milliseconds: either delta-seconds or an HTTP date. */
    private fun parseRetryAfter(header: String?): Long? {
        val value = header?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Numeric form: "120" gives 120000 ms and "2.5" gives 2500 ms, while a negative number is
        // clamped to 0.
        value.toDoubleOrNull()?.let { return (it * 1000).toLong().coerceAtLeast(0) }
        return try {
            val date = SimpleDateFormat(RETRY_AFTER_DATE_PATTERN, Locale.US).parse(value)
            // An HTTP date already in the past yields 0. A string that matches neither form throws
            // a ParseException, which the catch below turns into null.
            date?.let { (it.time - nowMillis()).coerceAtLeast(0) }
        } catch (_: Exception) {
            null
        }
    }

    private fun gzip(bytes: ByteArray): ByteArray {
        // The initial capacity is only a sizing hint, and the buffer grows as needed.
        val out = ByteArrayOutputStream(bytes.size / 2)
        // Closing the stream through use writes the gzip trailer, so the bytes must be read only
        // after this block.
        GZIPOutputStream(out).use { it.write(bytes) }
        return out.toByteArray()
    }

    private companion object {
        const val TAG = "CrashReportNetworkDataSource"
        const val REQUEST_TIMEOUT_MS = 10_000L
        const val HTTP_TOO_MANY_REQUESTS = 429
        const val RETRY_AFTER_DATE_PATTERN = "EEE, dd MMM yyyy HH:mm:ss zzz"
        const val GZIP_ENCODING = "gzip"
    }
}
