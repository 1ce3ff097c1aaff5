/*
 * Wraps a single Huawei client, created once per repository. It copies the token ID, the
 * limit-ad-tracking flag and the exception into HuaweiTokenData, so failures reach callers as
 * data.
 */
package com.eltenix.analytics.internal.platform.repository

import android.content.Context
import com.eltenix.analytics.internal.platform.HuaweiTokenData
import com.eltenix.huawei.Huawei

internal class HuaweiApiRepository(val context: Context) : IHuaweiApiRepository {

    private val huawei = Huawei(context)

    override fun getTokenData(): HuaweiTokenData {
        val token = huawei.getToken()
        return HuaweiTokenData(token.tokenId, token.isLimitAdTrackingEnabled, token.exception)
    }

}
