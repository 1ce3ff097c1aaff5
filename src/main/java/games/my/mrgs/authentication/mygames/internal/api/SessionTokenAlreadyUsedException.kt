/*
 * Signals a checkConfirm response with HTTP 410, meaning the session token was already used; the
 * status code is fixed.
 */
package games.my.mrgs.authentication.mygames.internal.api

import androidx.annotation.RestrictTo
import games.my.mrgs.internal.api.exceptions.MRGSHttpException
import java.net.HttpURLConnection

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class SessionTokenAlreadyUsedException(message: String) : MRGSHttpException(HttpURLConnection.HTTP_GONE, message)
