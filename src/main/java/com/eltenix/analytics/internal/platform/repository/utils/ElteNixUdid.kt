/*
 * Every read of customUDID yields a new random UUID string, so store it to reuse it.
 */
package com.eltenix.analytics.internal.platform.repository.utils

import java.util.UUID

internal class ElteNixUdid {
    val customUDID: String
        get() = UUID.randomUUID().toString()
}
