/*
 * Declares the single entry point through which the platform layer hands out app metadata, device
 * constants, screen resolution, the install referrer, and Google and Huawei advertising IDs.
 */
package com.eltenix.analytics.internal.platform.gateway

import com.eltenix.analytics.internal.platform.ApplicationData
import com.eltenix.analytics.internal.platform.DeviceConstants
import com.eltenix.analytics.internal.platform.DeviceResolution
import com.eltenix.analytics.internal.platform.GoogleAdvertisingIdResult
import com.eltenix.analytics.internal.platform.HuaweiTokenData
import com.eltenix.analytics.internal.platform.repository.playservice.IReferrerStateListener

internal interface IApplicationGateway {
    fun getApplicationData(): ApplicationData
    fun getDeviceConstants(): DeviceConstants
    fun getDeviceResolution(): DeviceResolution
    /**
     * Returns nothing; the referrer result is delivered later through the given listener.
     */
    fun getInstallReferrer(referrerStateListener: IReferrerStateListener)
    fun getGoogleAdvertisingIdResult() : GoogleAdvertisingIdResult
    fun getHuaweiAdvertisingIdResult() : HuaweiTokenData
}
