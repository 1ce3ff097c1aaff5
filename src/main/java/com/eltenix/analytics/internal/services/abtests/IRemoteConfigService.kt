/*
 * Declares the operations the A/B testing layer performs on remote configuration. These cover
 * reading project and saved versions, applying backend configs and experiment lists, and turning
 * applied or updated parameters into a RemoteConfigDiff. They also cover marking experiments
 * refused or expired, and clearing active config, versions, updated keys or per-user data. The
 * interface itself imposes no call order or threading rule.
 */
package com.eltenix.analytics.internal.services.abtests

import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource
import com.eltenix.analytics.internal.backend.repository.RemoteConfig
import com.eltenix.analytics.internal.backend.repository.RemoteConfigDiff
import com.eltenix.analytics.internal.backend.repository.SummaryBackendData
import com.eltenix.analytics.internal.backend.repository.UserData
import com.eltenix.analytics.internal.backend.repository.UserProperties
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment

internal interface IRemoteConfigService {
    var resetConfigState: Boolean

    val abTestsProjectVersion: Long?
    val userProperties: UserProperties?

    val activeExperimentParameterKeys: List<String>
    val actualRemoteDefaultKeys: List<String>
    val lastSavedRemoteVersion: Long?
    val remoteParametersProjectVersion: Long?

    fun activeExperimentIsExpired(): Boolean
    fun applyAbTestConfig(remoteConfig: RemoteConfig)
    fun applyExperiments(remoteExperiments: List<AbTestsExperiment>)
    /**
     * Both this and updateCurrentRemoteParameters take a RemoteConfig and return a
     * RemoteConfigDiff describing the resulting change.
     */
    fun applyNewRemoteParameters(remoteConfig: RemoteConfig): RemoteConfigDiff
    fun clearUpdatedKeys()
    fun clearVersion()
    fun createExperimentState()
    fun deleteActiveConfig()
    fun deleteExpiredExperiments()
    /**
     * Takes a list of user ids, so data for several users is removed in one call.
     */
    fun deleteRemoteDataForUsers(userIds: List<Long>)
    fun enrichUserData(summaryBackendData: SummaryBackendData): UserData
    fun hasNotAppliedRemoteParameters(): Boolean
    fun invalidateActiveConfig()
    fun markAsRefused(experimentIds: List<Long>)
    fun needMigrateABTest(): Boolean
    fun resetParametersVersion()
    fun saveUpdatedKeys(keys: Map<String, DTDRemoteConfigSource>)
    fun updateCurrentRemoteParameters(remoteConfig: RemoteConfig): RemoteConfigDiff
}
