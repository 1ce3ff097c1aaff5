/*
 * Decides when the stored subscription history must be reset or restored, and records whether the
 * restore event was sent.
 */
package com.eltenix.analytics.internal.services.purchases

import com.eltenix.analytics.internal.backend.ConfigEntry

internal interface ISubscriptionService {

    fun isHistoryNeedReset(config: ConfigEntry): Boolean

    fun isNeedRestoreHistory(): Boolean

    fun markAsSendRestoredHistory()

    fun resetHistoryMark()
}
