package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An operating system context.
 *
 * @property name The operating system's name.
 * @property version The version of the operating system.
 * @property build Additional information about the build of the operating system, such as a vendor's suffix.
 * @property apiLevel The API level of the operating system.
 */
@Serializable
internal class OsContext(
    val name: String = DEFAULT_NAME,
    val version: String? = null,
    val build: String? = null,

    @SerialName("api_level")
    val apiLevel: Int? = null
) {
    /**
     * The name defaults to DEFAULT_NAME, and the nullable fields default to null. This means a
     * caller can omit any of them. The apiLevel property is written to JSON under the snake_case
     * key "api_level".
     */
    companion object {
        /**
         * The default name of the operating system.
         */
        const val DEFAULT_NAME = "Android"
    }
}
