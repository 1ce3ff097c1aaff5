package games.my.mrgs.internal.utils

import games.my.mrgs.internal.TransferManager
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.HttpResponse
import games.my.mrgs.internal.api.request

/**
 * Sends the request through the SDK's shared client (retry, host, auth and logging); a response
 * with an error code is returned, a failed transport throws IOException.
 */
suspend fun HttpRequest.makeHttpRequest(): HttpResponse = TransferManager.getClient().request(this)
