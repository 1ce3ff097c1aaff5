/*
 * Declares the suspending server calls of the My Games flow: turning a session token into
 * Credentials, and checking whether a subscription profile exists.
 */
package games.my.mrgs.authentication.mygames.internal.api

import games.my.mrgs.authentication.internal.Credentials

internal interface ServerApi {

    suspend fun checkAuthentication(
        sessionToken: String,
        authHost: String,
        userId: String?
    ): Credentials

    suspend fun isSubscribed(
        myGameUserId: String,
        lang: String,
        authHost: String?,
        inGameUserId: String?
    ): Boolean
}
