/*
 * Callbacks through which an ApiCall reports either a reply or a failure.
 */
package games.my.mrgs.internal.identifier

import android.os.Message

internal interface ApiCallback {
    fun onSuccess(call: ApiCall, response: Message)
    fun onFailure(call: ApiCall, error: Exception)
}
