/*
 * Tracks, for the active project, whether the restore-history event was already sent, kept in one
 * SubscriptionInfo row of the repository. Every method except isHistoryNeedReset goes through
 * getCurrentSubInfo, so the first such call for a project inserts a fresh row. That means even the
 * read-only isNeedRestoreHistory can write to storage. The reset check instead compares the
 * subscription config version stored on the active project with the version in a newly received
 * config entry.
 */
package com.eltenix.analytics.internal.services.purchases

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.domain.events.correncyPayment.SubscriptionInfo
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

internal class SubscriptionService(
    private val stateManager: IStateManager,
    private val subscriptionRepository: IRepository
) : ISubscriptionService {

    // Returns the stored info of the active project, creating and storing it if absent.
    private fun getCurrentSubInfo(): SubscriptionInfo {
        val activeProject = stateManager.getActiveProject()
        val existed = (subscriptionRepository.getAll(SubscriptionInfo.columnsTypes) as List<SubscriptionInfo>)
            .firstOrNull { it.projectId == activeProject.idKey }

        return if (existed == null) {
            val new = SubscriptionInfo(
                projectId = activeProject.idKey
            )

            subscriptionRepository.insert(new)

            new
        } else {
            existed
        }
    }

    // A reset is needed only when both versions are known and differ.
    override fun isHistoryNeedReset(config: ConfigEntry): Boolean {
        val activeProject = stateManager.getActiveProject()
        val subConfVer = activeProject.configuration.sbsConfigVersion
        val updatedSubConfVer = config.sbsConfigVersion

        return with(subConfVer) {
            // Zero on either side means the check fails. For example, a stored 3 with a new 0
            // gives false, and a stored 3 with a new 4 gives true.
            this != 0L && updatedSubConfVer != 0L && subConfVer != updatedSubConfVer
        }
    }

    override fun isNeedRestoreHistory(): Boolean {
        val subInfo = getCurrentSubInfo()
        // The answer is the inverse of the stored flag, so it stays true until
        // markAsSendRestoredHistory has written true.
        return !subInfo.alreadySendRestoreEvent
    }

    override fun markAsSendRestoredHistory() {
        with(getCurrentSubInfo()) {
            alreadySendRestoreEvent = true
            // The flag is set on the in-memory object first and then written back to the row whose
            // _id column equals its idKey.
            subscriptionRepository.update(
                listOf(EventParam("_id", SqlValue.Long(idKey))),
                this
            )
        }
    }

    override fun resetHistoryMark() {
        with(getCurrentSubInfo()) {
            // The same write-back clears the flag, so isNeedRestoreHistory returns true again
            // afterwards.
            alreadySendRestoreEvent = false
            subscriptionRepository.update(
                listOf(EventParam("_id", SqlValue.Long(idKey))),
                this
            )
        }
    }
}
