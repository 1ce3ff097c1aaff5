/*
 * Finds the real cause behind cancellation wrappers. For example, a CancellationException that
 * wraps an IOException caused by a TimeoutException unwraps to that TimeoutException, which
 * isTimeoutException then reports as a timeout.
 */
package games.my.mrgs.internal.utils

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException

fun Throwable.isTimeoutException(): Boolean {
    val cause = unwrapCancellationException()
    return cause is TimeoutException
            || cause is ConnectException
            || cause is SocketTimeoutException
}

fun Throwable.unwrapCancellationException(): Throwable {
    var cause: Throwable? = this
    while (cause is CancellationException) {
        if (cause == cause.cause) return this
        cause = cause.cause
    }
    if (cause is IOException && cause.cause is TimeoutException) {
        return cause.cause!!
    }
    // A cancellation chain that ends without a cause returns the original throwable.
    return cause ?: this
}
