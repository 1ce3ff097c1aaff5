/*
 * Read-only app and SDK metadata: install source, package, engine, and the SDK and app version
 * codes and names.
 */
package com.eltenix.analytics.internal.platform.repository

internal interface IApplicationRepository {
    fun getInstallSourceLocation(): String
    fun getPackageName(): String
    fun getPlatformEngine(): String
    fun getSdkVersionCode(): Long
    fun getSdkVersionName(): String
    fun getVersionCode(): Long
    fun getVersionName(): String
}
