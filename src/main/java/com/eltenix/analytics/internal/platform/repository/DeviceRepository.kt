/*
 * Builds the device description for analytics. Most getters forward to AndroidConstants,
 * AndroidContextAPI or ElteNixUdid, while screen size, DPI, resolution and device type are
 * computed here. Device type flows from flag checks into deviceByScreen, then getScreenInches,
 * then round. The same window resolution feeds both the inch calculation and the resolution
 * string.
 */
package com.eltenix.analytics.internal.platform.repository

import com.eltenix.analytics.internal.platform.repository.android.AndroidConstants
import com.eltenix.analytics.internal.platform.repository.android.AndroidContextAPI
import com.eltenix.analytics.internal.platform.repository.android.Resolution
import com.eltenix.analytics.internal.platform.repository.utils.ElteNixUdid
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sqrt

internal class DeviceRepository(
    private val androidConstants: AndroidConstants,
    private val androidContextAPI: AndroidContextAPI,
    private val elteNixUdid: ElteNixUdid
) : IDeviceRepository {
    companion object {
        /**
         * Android's baseline density of 160 dpi, used to turn the density scale factor into dots
         * per inch.
         */
        private const val DEFAULT_DENSITY = 160f
        private const val ANDROID_OS_KEY = "Android"
    }

    /**
     * Checks run in priority order and the first match wins: simulator, watch, hinge sensor
     * (reported as PHONE, ahead of the TV and size checks), TV, then screen size. The chosen
     * DeviceType is returned as its Int code.
     */
    override fun getDeviceType(): Int {
        return if (androidContextAPI.isSimulator) DeviceType.SIMULATOR else {
            if (androidContextAPI.isWatch) DeviceType.WATCH else {
                if (androidContextAPI.hasSensorHingeAngle()) DeviceType.PHONE else {
                    if (androidContextAPI.isTV) DeviceType.TV else {
                        deviceByScreen()
                    }
                }
            }
        }.getType()
    }

    /**
     * Classifies by diagonal inches with inclusive upper bounds: 2.0 is WATCH, 7.0 is PHONE, 20.0
     * is TABLET and anything above 20 is TV. A diagonal of 0.0, as from a 0x0 resolution, is
     * UNKNOWN.
     */
    private fun deviceByScreen(): DeviceType {
        val screenInches = getScreenInches()
        return when {
            screenInches == 0.0 -> DeviceType.UNKNOWN
            screenInches > 0 && screenInches <= 2 -> DeviceType.WATCH
            screenInches > 2 && screenInches <= 7 -> DeviceType.PHONE
            screenInches > 7 && screenInches <= 20 -> DeviceType.TABLET
            else -> DeviceType.TV
        }
    }

    /**
     * Rounds to two decimals with a multiplier of 100: 6.2662 becomes 626.62, rounds to 627 and
     * returns 6.27.
     */
    private fun round(value: Double): Double {
        val multiplicator = 10.0.pow(2.0).toLong()
        return (value * multiplicator).roundToLong() / multiplicator.toDouble()
    }

    override fun getAndroidId(): String {
        return androidContextAPI.androidId
    }

    override fun getDeviceVersionKey(): String {
        return androidConstants.getDeviceVersionKey()
    }

    override fun getEltenixUDID(): String {
        return elteNixUdid.getCustomUDID()
    }

    override fun getLanguage(): String {
        return androidContextAPI.locale
    }

    override fun getMacAddress(): String {
        return androidContextAPI.macAddress
    }

    override fun getManufacturer(): String {
        return androidConstants.getManufacturer()
    }

    override fun getModel(): String {
        return androidConstants.getModel()
    }

    override fun getODIN(): String {
        return androidContextAPI.getODIN()
    }

    override fun getOsKey(): String {
        return ANDROID_OS_KEY
    }

    /**
     * Scales the density factor by 160 and truncates, so a factor of 2.625 gives 420.
     */
    override fun getScreenDPI(): Int {
        return (androidContextAPI.metricsDensity * DEFAULT_DENSITY).toInt()
    }

    /**
     * Converts pixels to inches on each axis using that axis's DPI, then takes the hypotenuse. For
     * example, 1080x2400 at 420 dpi gives about 2.571 by 5.714 inches and a rounded diagonal of
     * 6.27.
     */
    override fun getScreenInches(): Double {
        val screenResolution = androidContextAPI.windowServiceScreenResolution
        val widthInches: Double = screenResolution.x.div(androidContextAPI.metricsXDPI)
        val heightInches: Double = screenResolution.y.div(androidContextAPI.metricsYDPI)
        val diagonalInches: Double = sqrt(widthInches.pow(2.0) + heightInches.pow(2.0))
        return round(diagonalInches)
    }

    /**
     * Puts the longer side first so the string does not depend on orientation: 1080 by 2400
     * becomes "2400x1080".
     */
    override fun getScreenResolution(): String {
        val screenResolution = androidContextAPI.windowServiceScreenResolution
        val resolution = Resolution(
            max(screenResolution.x, screenResolution.y),
            min(screenResolution.x, screenResolution.y)
        )
        return "${resolution.x}x${resolution.y}"
    }

    override fun getTimezoneOffset(): Int {
        return androidConstants.getTimezoneOffset()
    }

    override fun getUserAgent(): String {
        return androidContextAPI.getUserAgent()
    }

    override fun isRooted(): Boolean {
        return androidConstants.isRooted()
    }


}
