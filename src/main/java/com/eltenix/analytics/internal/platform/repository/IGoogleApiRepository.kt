/*
 * A single call that yields either an advertising ID or error data.
 */
package com.eltenix.analytics.internal.platform.repository

import com.eltenix.analytics.internal.platform.GoogleAdvertisingIdResult

internal interface IGoogleApiRepository {
    fun getAdvertisingId(): GoogleAdvertisingIdResult
}
