/*
 * Builds a device identifier string from the Android ID plus a hash of four build properties that
 * are captured once per provider instance.
 */
package ru.rustore.sdk.pay.internal

import android.content.Context
import android.os.Build
import android.provider.Settings

internal class DeviceIdProvider(
    private val context: Context,
) {
    private val deviceIdData = DeviceIdData(
        manufacturer = Build.MANUFACTURER,
        model = Build.MODEL,
        hardware = Build.HARDWARE,
        device = Build.DEVICE,
    )

    fun getDeviceId(): String {
        val androidId = runCatching {
            val contentResolver = context.contentResolver
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrElse {
            ""
        }
        // The result has the form "<androidId>-<hash>". If the settings lookup throws, the prefix
        // is empty and the result is "-<hash>".
        return "$androidId-${deviceIdData.hashCode()}"
    }

    /**
     * The generated hashCode is computed from all four fields, so devices with identical build
     * values get the same suffix.
     */
    data class DeviceIdData(
        private val manufacturer: String,
        private val model: String,
        private val hardware: String,
        private val device: String,
    )
}
