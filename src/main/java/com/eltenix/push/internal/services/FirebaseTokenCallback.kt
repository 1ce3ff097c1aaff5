/*
 * Converts a GoogleFirebaseToken into a pair of token and error message, with the token first; a
 * Success fills only the first side and a Failed only the second.
 */
package com.eltenix.push.internal.services

import com.eltenix.push.internal.platform.GoogleFirebaseToken

/**
 * Callback result for get token operation.
 */
class FirebaseTokenCallback(private val callback: (Pair<String?, String?>) -> Unit) : (GoogleFirebaseToken) -> Unit {
    override fun invoke(fireBaseToken: GoogleFirebaseToken) {
        if (fireBaseToken is GoogleFirebaseToken.Success) {
            callback.invoke(Pair(fireBaseToken.getToken(), null))
        }
        else if (fireBaseToken is GoogleFirebaseToken.Failed) {
            callback.invoke(Pair(null, fireBaseToken.getMessage()))
        }
    }
}
