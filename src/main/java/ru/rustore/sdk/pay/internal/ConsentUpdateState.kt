/*
 * Tracks a consent update: idle, failed with its resulting consent status, or done.
 */
package ru.rustore.sdk.pay.internal

internal sealed interface ConsentUpdateState {

    object ConsentUpdateIdle : ConsentUpdateState

    data class Error(
        val status: ConsentStatus
    ) : ConsentUpdateState

    object ConsentUpdateDone : ConsentUpdateState
}
