/*
 * Turns the callback-based getOpenUDID into a suspend call that waits for the callback and resumes
 * with its UDID, which may be null.
 */
package games.my.mrgs.internal.utils

import games.my.mrgs.MRGSDevice

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal suspend fun MRGSDevice.getDeviceId(): String? = suspendCoroutine {
    getOpenUDID(object : MRGSDevice.CallbackOpenUDID {
        override fun result(UDID: String?) = it.resume(UDID)
    })
}
