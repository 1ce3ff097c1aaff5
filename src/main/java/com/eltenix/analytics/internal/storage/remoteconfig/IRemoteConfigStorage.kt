/*
 * Declares the storage contract for remote config and A/B test values, kept per user id. It covers
 * writing, reading, renaming and deleting config sets, staging a new config and then activating
 * it, and exposing the active config as a map, which may be null. It also offers checks on whether
 * a user's config can be changed or replaced.
 */
package com.eltenix.analytics.internal.storage.remoteconfig

import android.content.Context
import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue

internal interface IRemoteConfigStorage {

    fun initialize(appKey: String, context: Context)

    fun deleteActiveConfigFiles()

    fun deleteTestExperimentFiles()

    fun setCountingType(isUserCounting: Boolean)

    val activeConfig: Map<String, ConfigValue>?

    fun isUserCanBeReplaced(fromUserId: String, toUserId: String): Boolean

    fun isUserCanBeChanged(userId: String): Boolean

    fun updateNewConfig(newConfig: MutableMap<String, ConfigValue>)

    fun removeInactiveConfigFolders(usersIds: List<String>)

    fun activateNewConfig()

    fun resetIsReady()

    fun writeConfig(userId: String, isDefault: Boolean, config: Map<String, ConfigValue>, testConfig: Map<String, ConfigValue>)

    fun readConfig(userId: String?)

    fun renameConfig(fromUserId: String, toUserId: String)

    fun renameActiveConfigFolder(userId: String?, isDefaultUser: Boolean)

    fun clearLocalConfigs()

    /**
     * Declared to throw InterruptedException, so a caller that blocks until a pending read
     * finishes must handle being interrupted.
     */
    @Throws(InterruptedException::class)
    fun awaitIfRead()

    var currentConfigIsUsed: Boolean
}
