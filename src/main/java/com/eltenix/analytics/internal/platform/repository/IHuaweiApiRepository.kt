/*
 * A single call that returns the Huawei advertising token and its status.
 */
package com.eltenix.analytics.internal.platform.repository

import com.eltenix.analytics.internal.platform.HuaweiTokenData

internal interface IHuaweiApiRepository {
    fun getTokenData(): HuaweiTokenData
}
