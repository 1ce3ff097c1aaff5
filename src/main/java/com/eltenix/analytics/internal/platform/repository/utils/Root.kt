/*
 * Reports whether the device appears rooted by combining three checks: test-keys in the build
 * tags, an su binary at fixed paths, and a which lookup for su. isDeviceRooted runs them in that
 * order and stops at the first true result. The subprocess is therefore spawned only when both
 * file-level checks fail. Any exception escaping the checks yields false.
 */
package com.eltenix.analytics.internal.platform.repository.utils

import android.os.Build
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader

internal class Root {

    companion object {

        fun isDeviceRooted(): Boolean {
            return try {
                hasTestKeysBuild() || hasSuBinary() || whichFindsSu()
            } catch (ex: Exception) {
                ex.printStackTrace()
                false
            }
        }

        private fun hasTestKeysBuild(): Boolean {
            val buildTags = Build.TAGS
            // Build.TAGS is a platform String that may be null, and the null check keeps contains
            // from throwing.
            return buildTags != null && buildTags.contains("test-keys")
        }

        private fun hasSuBinary(): Boolean {
            try {
                val paths = arrayOf(
                    "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
                    "/data/local/bin/su", "/system/sd/xbin/su",
                    "/system/bin/failsafe/su", "/data/local/su"
                )
                for (path in paths) {
                    if (File(path).exists()) return true
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return false
        }

        private fun whichFindsSu(): Boolean {
            val exec = arrayOf("/system/xbin/which", "su")
            val output = ArrayList<String>()
            // If which cannot be executed, the check answers false without reading any output.
            val process = try {
                Runtime.getRuntime().exec(exec)
            } catch (ex: Exception) {
                return false
            }
            try {
                val reader = BufferedReader(InputStreamReader(process.inputStream))
                var line: String? = ""
                // Every stdout line is collected. A read error keeps the lines gathered before it,
                // so partial output still counts.
                while (reader.readLine()?.also { line = it } != null) output.add(line!!)
            } catch (ex: Exception) {
                ex.printStackTrace()
            } finally {
                // Ends the process and closes its streams
                process.destroy()
            }
            // "which" prints the path of su only when it is present
            return output.isNotEmpty()
        }
    }
}
