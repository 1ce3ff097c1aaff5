/*
 * Serializable record naming one debug image by its uuid.
 */
package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.Serializable

@Serializable
internal class DebugImage(
    val type: String = defaultType,
    val uuid: String,
) {
    companion object {
        /**
         * Fills type when it is not passed or is missing from decoded input.
         */
        const val defaultType: String = "proguard"
    }
}
