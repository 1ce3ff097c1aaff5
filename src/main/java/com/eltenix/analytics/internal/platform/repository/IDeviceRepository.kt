/*
 * Device identity and hardware facts for analytics. getDeviceType returns an Int code rather than
 * a type, and getScreenResolution returns a formatted string.
 */
package com.eltenix.analytics.internal.platform.repository

internal interface IDeviceRepository {
    fun getAndroidId(): String
    fun getDeviceType(): Int
    fun getDeviceVersionKey(): String
    fun getEltenixUDID(): String
    fun getLanguage(): String
    fun getMacAddress(): String
    fun getManufacturer(): String
    fun getModel(): String
    fun getODIN(): String
    fun getOsKey(): String
    fun getScreenDPI(): Int
    fun getScreenInches(): Double
    fun getScreenResolution(): String
    fun getTimezoneOffset(): Int
    fun getUserAgent(): String
    fun isRooted(): Boolean
}
