package com.eltenix.push.internal.platform.repository

/**
 * Answer to a token request: [TokenReceived] with the token, or [ExceptionMessage].
 */
sealed class TokenResponse

/**
 * Token answer on success.
 */
data class TokenReceived(val token: String) : TokenResponse()

/**
 * Result of the Play services check.
 */
sealed class PlayServicesStatus

/**
 * A single instance, matched with is or ==.
 */
object PlayServicesAvailable : PlayServicesStatus()

/**
 * Platform passes this message and exception on to GoogleServicesNotFound.
 */
data class PlayServicesUnavailable(val message: String, val exception: Exception?) : PlayServicesStatus()
