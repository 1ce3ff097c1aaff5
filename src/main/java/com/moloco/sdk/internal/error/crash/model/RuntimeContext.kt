package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.Serializable

/**
 * A context for the runtime that runs the debugged software. 'Runtime' refers to the system or virtual machine that runs the programming language (such as the JVM or .NET(CLR)).
 *
 * @property name The name of the runtime that runs your software.
 * @property version The version of the runtime that runs your software.
 */
@Serializable
class RuntimeContext(
    val name: String = DEFAULT_NAME,
    val version: String? = null
) {
    /**
     * The name defaults to DEFAULT_NAME, so a caller needs only to supply version. Version stays
     * null when it is not given.
     */
    companion object {
        /**
         * The default name of the runtime.
         */
        const val DEFAULT_NAME = "ART"
    }
}
