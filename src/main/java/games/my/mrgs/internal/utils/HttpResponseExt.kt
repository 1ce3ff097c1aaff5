/*
 * Derives a readable error message and a request duration from an HttpResponse.
 */
package games.my.mrgs.internal.utils

import games.my.mrgs.internal.api.HttpResponse

import org.json.JSONObject

fun HttpResponse.getErrorMessage(): String {
    val body = body()
    val message = if (!body.isNullOrEmpty()) {
        try {
            val jsonObject = JSONObject(body)
            jsonObject.getString("error")
        } catch (e: Exception) {
            null
        }
    } else {
        null
    }
    // Prefers the JSON "error" field, then the response message, then the code with the raw body.
    // For example, a non-JSON body "oops" with no message and code 500 gives "code: 500, message:
    // oops".
    return if (!message.isNullOrEmpty()) {
        message
    } else if (!message().isNullOrEmpty()) {
        message()
    } else {
        "code: ${code()}, message: ${if (body.isNullOrEmpty()) "Unknown error." else body}"
    }
}

// Returns the time between startTimeDirty and endTimeDirty, or -1 if it is not positive.
fun HttpResponse.tookTimeDirty() : Long {
    val tookTimeLong = endTimeDirty() - startTimeDirty()
    return if (tookTimeLong > 0) tookTimeLong else -1
}
