/*
 * Defines a request's retry policy as three replaceable lambdas plus a retry limit.
 * Configuration's init installs the defaults: retry on 5xx responses, retry on exceptions other
 * than timeouts and cancellation, and exponential delay. Each setter replaces one lambda, and
 * later calls override earlier ones.
 */
package games.my.mrgs.internal.api

import games.my.mrgs.internal.utils.isTimeoutException
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlin.math.pow

/** Marks the request DSL's receivers, so an outer block's members are not called by mistake. */
@DslMarker
annotation class SdkDsl

/** Marks members that the SDK's own interceptors use and callers should leave alone. */
annotation class InternalMRGSApi

/**
 * Each lambda gets its context as receiver, so a block can read retryCount directly.
 */
typealias ShouldRetry = HttpRequestRetry.ShouldRetryContext.(HttpRequest, HttpResponse) -> Boolean
typealias ShouldRetryOnException = HttpRequestRetry.ShouldRetryContext.(HttpRequest, Throwable) -> Boolean
typealias DelayMillis = HttpRequestRetry.DelayContext.(Int) -> Long

@SdkDsl
class HttpRequestRetry {

    @SdkDsl
    class Configuration {
        var maxRetries: Int = 3

        @InternalMRGSApi
        internal lateinit var shouldRetry: ShouldRetry

        @InternalMRGSApi
        internal lateinit var shouldRetryOnException: ShouldRetryOnException

        @InternalMRGSApi
        internal lateinit var delayMillis: DelayMillis

        /**
         * Assigning all three lateinit fields here means they are never read unset.
         */
        init {
            retryOnServerErrors()
            retryOnException()
            exponentialDelay()
        }

        fun retryIf(block: ShouldRetry) {
            shouldRetry = block
        }

        fun retryOnServerErrors() {
            // The range is inclusive, so codes 500 and 599 are retried and 4xx responses are not.
            retryIf { _, response ->
                response.code() in 500..599
            }
        }

        fun retryOnException(retryOnTimeout: Boolean = false) {
            retryOnExceptionIf { _, cause ->
                if (cause.isTimeoutException()) {
                    retryOnTimeout
                } else {
                    cause !is CancellationException
                }
            }
        }

        fun retryOnExceptionIf(block: ShouldRetryOnException) {
            shouldRetryOnException = block
        }

        fun delayMillis(block: DelayMillis) {
            delayMillis = block
        }

        fun exponentialDelay(
            base: Double = 2.0,
            maxDelayMs: Long = 30_000L,
        ) {
            // A non-positive argument makes check throw IllegalStateException.
            check(base > 0.0)
            check(maxDelayMs > 0L)
            // The power is truncated before scaling. With base 2, retry 0 waits 1000 ms and retry
            // 3 waits 8000 ms, while retry 5 would give 32000 and is capped at 30000. With base
            // 1.5, retry 1 gives 1.5, truncated to 1, so it waits 1000 ms.
            delayMillis { retry ->
                min(base.pow(retry).toLong() * 1000L, maxDelayMs)
            }
        }
    }

    /** The number of the attempt that is asked about. */
    class ShouldRetryContext(val retryCount: Int)

    /**
     * Receiver of the delayMillis lambda. Its fields are private, so a delay block can only use
     * the retry number.
     */
    class DelayContext(
        private val request: HttpRequest,
        private val response: HttpResponse?,
        private val cause: Throwable?
    )
}
