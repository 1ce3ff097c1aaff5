/*
 * Fetches the Google advertising ID through a new GoogleAdvertising instance on each call. It maps
 * the two result shapes, a token with its limit-ad-tracking flag or an error message, onto
 * GoogleAdvertisingIdResult.
 */
package com.eltenix.analytics.internal.platform.repository

import android.content.Context
import com.eltenix.analytics.internal.platform.GoogleAdvertisingIdResult
import com.eltenix.google.AdvertisingData
import com.eltenix.google.GoogleAdvertising

internal class GoogleApiRepository(private val context: Context) : IGoogleApiRepository {
    override fun getAdvertisingId(): GoogleAdvertisingIdResult {
        // The when has no else branch, so any new AdvertisingData subtype must get a branch here.
        return when (val advertising = GoogleAdvertising(context).getAdvertisingId()) {
            is AdvertisingData.GoogleAdvertisingId -> {
                GoogleAdvertisingIdResult.AdvertisingId(
                    advertising.token,
                    advertising.isLimitAdTrackingEnabled
                )
            }

            is AdvertisingData.ExceptionData -> {
                GoogleAdvertisingIdResult.ExceptionData(advertising.message)
            }
        }
    }
}
