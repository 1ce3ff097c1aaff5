package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// user object in payload as per sentry
@Serializable
internal class SentryUser(
    @SerialName("ip_address") val ipAddress: String = defaultIpAddress
) {
    /**
     * Placeholder sent as ip_address whenever no address is passed; the field is always serialized
     * only if encodeDefaults is enabled.
     */
    companion object {
        const val defaultIpAddress: String = "{{auto}}"
    }
}
