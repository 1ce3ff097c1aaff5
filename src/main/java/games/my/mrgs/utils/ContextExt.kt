package games.my.mrgs.utils

import android.content.Context
import android.os.Build

/**
 * The package of the store that installed this app, or null when unknown (e.g. sideloaded).
 */
fun Context.getInstallerPackageName(): String? = try {
    // getInstallSourceInfo exists from API 30; older versions use the deprecated call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        packageManager.getInstallSourceInfo(packageName).installingPackageName
    } else {
        @Suppress("DEPRECATION")
        packageManager.getInstallerPackageName(packageName)
    }
} catch (e: Exception) {
    // Any failure, e.g. an unknown package, gives null rather than throwing.
    null
}
