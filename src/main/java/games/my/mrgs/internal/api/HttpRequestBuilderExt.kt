/*
 * Applies the block to a default retry configuration and attaches it to the builder.
 */
package games.my.mrgs.internal.api

@SdkDsl
fun HttpRequest.Builder.retry(block: HttpRequestRetry.Configuration.() -> Unit): HttpRequest.Builder {
    return retryConfiguration(HttpRequestRetry.Configuration().apply(block))
}
