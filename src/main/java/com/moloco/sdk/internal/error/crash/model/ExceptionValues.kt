package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.Serializable

/**
 * The exceptions in this report.
 *
 * @property values The exception values.
 */
@Serializable
internal class ExceptionValues(
    val values: List<SentryException>
) {
    /**
     * The empty companion object gives callers a place to attach extension functions, such as
     * factories, as ExceptionValues.Companion members.
     */
    companion object
}
