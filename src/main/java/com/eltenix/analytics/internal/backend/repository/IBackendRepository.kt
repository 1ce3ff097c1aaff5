/*
 * Declares the backend calls, each taking an app id and a BackendMessage and returning a typed
 * result.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.backend.BackendConfig

internal interface IBackendRepository {
    fun requestConfig(appId: String, message: BackendMessage): BackendConfig
    fun requestBackendUserData(appId: String, message: BackendMessage): BackendUserData
    /**
     * The result may be a RemoteConfig or an error object such as RemoteConfigErr or
     * RemoteConfigJsonError.
     */
    fun requestABTestConfig(appId: String, message: BackendMessage): RemoteConfigSealedClass
    fun requestABTestOffer(appId: String, message: BackendMessage): AbTestOffer
    /**
     * Only this call takes an extra reportUuid.
     */
    fun sendAnalytics(appId: String, message: BackendMessage, reportUuid: String): AnalyticsReport
    fun sendVerifyReceipt(appId: String, message: BackendMessage): DTDVerifyResponse
}
