/*
 * Provides builder-style construction of an HttpRequest and a suspending send that bridges
 * RestClient's callback API into coroutines.
 */
package games.my.mrgs.internal.api

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

public inline fun HttpRequest(block: (HttpRequest.Builder.() -> Unit)): HttpRequest {
    val builder: HttpRequest.Builder = HttpRequest.Builder()
    builder.block()
    return builder.build()
}

/**
 * Suspends until the enqueued call reports back. Any delivered response resumes normally whatever
 * its status code. An IOException from onFailure is rethrown at the suspension point.
 */
internal suspend fun RestClient.request(request: HttpRequest): HttpResponse {
    return suspendCoroutine { continuation ->
        this.newCall(request).enqueue(
            object : Callback {
                override fun onResponse(call: Call, response: HttpResponse) {
                    continuation.resume(response)
                }

                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(e)
                }
            }
        )
    }
}

/**
 * Builds the request from the block first, then delegates to the suspending overload above.
 */
internal suspend inline fun RestClient.request(block: (HttpRequest.Builder.() -> Unit)): HttpResponse {
    val request = HttpRequest(block)
    return request(request)
}
