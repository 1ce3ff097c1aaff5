/*
 * Satisfies IRemoteConfigStorage without holding any config. Both user checks answer false,
 * awaitIfRead returns at once, and the active config is always an empty map rather than null.
 */
package com.eltenix.analytics.internal.storage.remoteconfig

import android.content.Context
import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue

// Storage that keeps nothing: every operation is a no-op.
internal class RemoteConfigStorageEngine : IRemoteConfigStorage {
    override var currentConfigIsUsed = false
    private var onComplete: (() -> Unit)? = null

    override fun initialize(appKey: String, context: Context) {}

    override fun deleteActiveConfigFiles() {}

    override fun deleteTestExperimentFiles() {}

    override fun setCountingType(isUserCounting: Boolean) {}

    /**
     * Returns false for every pair of user ids.
     */
    override fun isUserCanBeReplaced(fromUserId: String, toUserId: String): Boolean {
        return false
    }

    /**
     * Returns false for every user id.
     */
    override fun isUserCanBeChanged(userId: String): Boolean {
        return false
    }

    override fun updateNewConfig(newConfig: MutableMap<String, ConfigValue>) {}

    override fun removeInactiveConfigFolders(usersIds: List<String>) {}

    override fun activateNewConfig() {}

    override fun resetIsReady() {}

    override fun writeConfig(userId: String, isDefault: Boolean, config: Map<String, ConfigValue>, testConfig: Map<String, ConfigValue>) {}

    override fun readConfig(userId: String?) {
        // Runs the completion callback if one is set and does nothing when it is null.
        onComplete?.invoke()
    }

    override fun renameConfig(fromUserId: String, toUserId: String) {}

    override fun renameActiveConfigFolder(userId: String?, isDefaultUser: Boolean) {}

    override fun clearLocalConfigs() {}

    override fun awaitIfRead() {}

    /**
     * Narrows the interface's nullable type, so every read gets a new empty map and never null.
     */
    override val activeConfig: Map<String, ConfigValue>
        get() = emptyMap()
}
