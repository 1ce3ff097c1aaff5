/*
 * Reads the host app's version, package name and install source from PackageManager, plus fixed
 * SDK identifiers. It picks newer or deprecated APIs by SDK level, and DEPRECATION is suppressed
 * for the older calls.
 */
package com.eltenix.analytics.internal.platform.repository.android

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import com.eltenix.analytics.internal.modues.analytics.SdkConstraints

@Suppress("DEPRECATION")
internal class AndroidApplication(private val context: Context) {

    companion object {
        private const val DEFAULT_VERSION_NAME = ""
        private const val DEFAULT_VERSION_CODE = 0L
        private const val DEFAULT_INSTALL_SOURCE = ""
    }

    private val packageManager: PackageManager get() = context.packageManager

    /**
     * The value is looked up anew on each read; a null versionName, an unknown package or an
     * IllegalStateException all yield DEFAULT_VERSION_NAME.
     */
    val versionName: String
        get() = try {
            packageManager.getPackageInfo(context.packageName, 0).versionName ?: DEFAULT_VERSION_NAME
        } catch (e: PackageManager.NameNotFoundException) {
            DEFAULT_VERSION_NAME
        } catch (e: IllegalStateException) {
            DEFAULT_VERSION_NAME
        }

    /**
     * On API 28 and above, longVersionCode holds the full 64-bit code. Below that, the int
     * versionCode is widened, so 42 becomes 42L. Only NameNotFoundException falls back to
     * DEFAULT_VERSION_CODE.
     */
    val versionCode: Long
        get() = try {
            val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                packageInfo.versionCode.toLong()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            DEFAULT_VERSION_CODE
        }

    val packageName: String
        get() = context.packageName

    val sdkVersionName: String
        get() = SdkConstraints.sdkVersion

    val sdkVersionCode: Long
        get() = 1L

    /**
     * API 30 and above reports the initiating package from InstallSourceInfo, while older levels
     * use the deprecated installer lookup; a null from either gives DEFAULT_INSTALL_SOURCE.
     */
    val installSource: String
        get() {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                packageManager.getInstallSourceInfo(context.packageName).initiatingPackageName
                    ?: DEFAULT_INSTALL_SOURCE
            } else {
                packageManager.getInstallerPackageName(context.packageName)
                    ?: DEFAULT_INSTALL_SOURCE
            }
        }

    val platformEngine: String
        get() = "Unity"
}
