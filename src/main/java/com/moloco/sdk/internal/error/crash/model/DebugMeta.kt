/*
 * Serializable wrapper that groups debug images into a single images list.
 */
package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.Serializable

@Serializable
internal class DebugMeta(
    val images: List<DebugImage>,
)
