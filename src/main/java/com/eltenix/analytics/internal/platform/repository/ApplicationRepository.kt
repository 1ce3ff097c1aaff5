/*
 * Adapts AndroidApplication to IApplicationRepository by forwarding each getter straight to the
 * matching property, with no conversion or caching in this class, so values are read fresh on
 * every call.
 */
package com.eltenix.analytics.internal.platform.repository

import com.eltenix.analytics.internal.platform.repository.android.AndroidApplication

internal class ApplicationRepository(private val androidApplication: AndroidApplication) :
    IApplicationRepository {
    /**
     * This is the one getter whose name differs from the property it reads.
     */
    override fun getInstallSourceLocation(): String {
        return androidApplication.installSource
    }

    override fun getPackageName(): String {
        return androidApplication.packageName
    }

    override fun getPlatformEngine(): String {
        return androidApplication.platformEngine
    }

    override fun getSdkVersionCode(): Long {
        return androidApplication.sdkVersionCode
    }

    override fun getSdkVersionName(): String {
        return androidApplication.sdkVersionName
    }

    override fun getVersionCode(): Long {
        return androidApplication.versionCode
    }

    override fun getVersionName(): String {
        return androidApplication.versionName
    }
}
