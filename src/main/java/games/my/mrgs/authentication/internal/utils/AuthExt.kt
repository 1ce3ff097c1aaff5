/*
 * Wraps the callback-based current-user lookup in a suspending call, and picks a WebView
 * availability check by platform version. The coroutine resumes once, from whichever callback
 * fires first.
 */
package games.my.mrgs.authentication.internal.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.WebView
import games.my.mrgs.MRGSError
import games.my.mrgs.authentication.MRGSAuthentication
import games.my.mrgs.authentication.MRGSUser
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The current user, or an exception with the error's message.
 */
internal suspend fun MRGSAuthentication.getUser(): MRGSUser = suspendCancellableCoroutine { continuation ->
    getCurrentUser(object : MRGSAuthentication.UserCallback {
        override fun onSuccess(user: MRGSUser) = continuation.resume(user)

        // An error becomes an IllegalStateException carrying only the error's text, so callers
        // catch that type rather than an MRGSError.
        override fun onError(error: MRGSError) = continuation.resumeWithException(IllegalStateException(error.errorText))
    })
}

/**
 * Whether the device has a WebView provider to show pages with.
 */
internal fun Context.isWebViewAvailable(): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WebView.getCurrentWebViewPackage() != null
    else packageManager.hasSystemFeature(PackageManager.FEATURE_WEBVIEW)
