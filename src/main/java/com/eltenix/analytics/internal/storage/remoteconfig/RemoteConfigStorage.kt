/*
 * Stores remote-config maps on disk under filesDir/eltenix_remotes/<appKey>, with one folder per
 * user. The active user's folder carries the ACTIVE prefix, and an unidentified user's folder
 * carries the DEFAULT prefix. Most disk work is queued on QueueManager.remoteConfigStorageQueue,
 * but isUserCanBeChanged, isUserCanBeReplaced and deleteActiveConfigFiles touch disk on the
 * caller's thread. initialize must run first, because it sets fileDirectory on that queue.
 * readConfig then picks and renames the user folder, loads localNewConfig and localActiveConfig,
 * and signals awaitIfRead through onComplete. writeConfig saves fetched maps as New files, and
 * activateNewConfig swaps them into the Active role in memory and on disk.
 */
package com.eltenix.analytics.internal.storage.remoteconfig

import android.content.Context
import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue
import com.eltenix.analytics.internal.queue.QueueManager
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

internal class RemoteConfigStorage : IRemoteConfigStorage {

    override var currentConfigIsUsed = false
    /**
     * Last user id seen by isUserCanBeChanged or isUserCanBeReplaced, with an empty id kept as
     * null; while it is null, a default-user device can report a user as unknown.
     */
    private var prevUserId: String? = null

    /**
     * Set to true only at the end of a readConfig that threw nothing; resetIsReady clears it so
     * awaitIfRead blocks again.
     */
    private var isRead = false

    /**
     * Fetched but not yet activated config; activateNewConfig hands this same map object to
     * localActiveConfig.
     */
    private var localNewConfig: Map<String, ConfigValue>? = null
    private var localActiveConfig: Map<String, ConfigValue>? = null

    private var appKey: String? = null

    /**
     * Only one waiter is held at a time, since setOnCompleteCallback overwrites it; readConfig
     * invokes it after each listed read.
     */
    private var onComplete: (() -> Unit)? = null

    /**
     * Per-appKey root folder, assigned on the queue by initialize; the synchronous user checks
     * return false while it is still null.
     */
    internal var fileDirectory: File? = null

    /**
     * Folder of the current user; readConfig, writeConfig and renameActiveConfigFolder reassign
     * it, and the delete and activate methods act inside it.
     */
    internal var activeUserFolder: File? = null

    /**
     * Guards only clearLocalConfigs; the other writers of the two maps do not take it.
     */
    private val lock = Any()

    companion object {
        const val ELTENIX_REMOTES = "eltenix_remotes"
        // Name of an empty marker file in fileDirectory; its presence means device counting, and
        // setCountingType creates or deletes it.
        const val DEVICE_COUNTING = "DeviceCounting"

        // Folder name prefix of a default (unidentified) user
        const val DEFAULT_USER_PREFIX = "DTD_Default_"
        // Folder name prefix of the currently active user
        const val ACTIVE_USER_PREFIX = "DTD_Active_"

        // writeConfig writes the New files and activateNewConfig renames them to the Active names.
        const val NEW_CONFIG_NAME = "NewConfig"
        const val ACTIVE_CONFIG_NAME = "ActiveConfig"

        const val NEW_TEST_CONFIG = "NewTestConfig"
        const val ACTIVE_TEST_CONFIG = "ActiveTestConfig"
    }

    /**
     * The in-memory swap happens at once on the caller's thread, while the file renames wait on
     * the queue; with no new map in memory, the active map stays as it was.
     */
    override fun activateNewConfig() {
        localNewConfig?.let {
            localActiveConfig = it
        }
        QueueManager.remoteConfigStorageQueue {
            try {
                activeUserFolder?.let { configsDirectory ->
                    val newConfig = File(configsDirectory, NEW_CONFIG_NAME)
                    val activeConfig = File(configsDirectory, ACTIVE_CONFIG_NAME)
                    if (newConfig.exists()) {
                        // What renameTo does when the target exists depends on the platform, so
                        // the old Active file is removed first; when no New file exists, the
                        // Active one is left alone.
                        if (activeConfig.exists()) activeConfig.delete()
                        newConfig.renameTo(File(configsDirectory, ACTIVE_CONFIG_NAME))
                    }
                    val newTestConfig = File(configsDirectory, NEW_TEST_CONFIG)
                    val activeTestConfig = File(configsDirectory, ACTIVE_TEST_CONFIG)
                    if (newTestConfig.exists()) {
                        if (activeTestConfig.exists()) activeTestConfig.delete()
                        newTestConfig.renameTo(File(configsDirectory, ACTIVE_TEST_CONFIG))
                    }
                }
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
        }
    }

    /**
     * Blocks the caller for at most 5 seconds and then returns silently even if no read has
     * finished; the countdown comes from readConfig's onComplete or from the queued check in
     * setOnCompleteCallback.
     */
    override fun awaitIfRead() {
        if (isRead) {
            return
        }
        CountDownLatch(1).also { latch ->
            setOnCompleteCallback {
                latch.countDown()
            }
        }.also { latch ->
            latch.await(5, TimeUnit.SECONDS)
        }
    }

    override fun clearLocalConfigs() {
        synchronized(lock) {
            localActiveConfig = null
            localNewConfig = null
        }
    }

    /**
     * Runs on the caller's thread; an in-memory map becomes empty only when its matching file
     * existed, so a map without a file keeps its value, possibly null; test files are deleted
     * without touching memory.
     */
    override fun deleteActiveConfigFiles() {
        activeUserFolder?.let {
            try {
                val newConfig = File(it, NEW_CONFIG_NAME)
                val activeConfig = File(it, ACTIVE_CONFIG_NAME)
                val newTestConfig = File(it, NEW_TEST_CONFIG)
                val activeTestConfig = File(it, ACTIVE_TEST_CONFIG)

                if (newConfig.exists()) {
                    localNewConfig = mutableMapOf()
                    newConfig.delete()
                }

                if (activeConfig.exists()) {
                    localActiveConfig = mutableMapOf()
                    activeConfig.delete()
                }

                if (newTestConfig.exists()) {
                    newTestConfig.delete()
                }

                if (activeTestConfig.exists()) {
                    activeTestConfig.delete()
                }

            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
        }
    }

    override fun deleteTestExperimentFiles() {
        QueueManager.remoteConfigStorageQueue {
            // Does nothing until readConfig or writeConfig has set an active folder.
            val directory = activeUserFolder ?: return@remoteConfigStorageQueue
            deleteTestExperimentFiles(directory)
        }
    }

    /**
     * Null before the first read, or when the active folder held no ActiveConfig file.
     */
    override val activeConfig: Map<String, ConfigValue>? get() {
        return localActiveConfig
    }

    override fun initialize(appKey: String, context: Context) {
        // appKey is stored at once, but the folder is created on the queue so later queued tasks
        // already see fileDirectory.
        this.appKey = appKey
        QueueManager.remoteConfigStorageQueue {
            fileDirectory = createRemoteConfigFolder(context, appKey)
        }
    }

    /**
     * Reads the folder listing synchronously and returns false when there is no root, the
     * device-counting marker is present, or the listing fails; past those checks it always
     * overwrites prevUserId.
     */
    override fun isUserCanBeChanged(userId: String): Boolean {
        val fileDirectory = fileDirectory ?: return false

        if (File(fileDirectory, DEVICE_COUNTING).exists())
            return false
        val files = fileDirectory.listFiles() ?: return false

        // ACTIVE_USER_PREFIX + DEFAULT_USER_PREFIX marks the active folder of an unidentified user,
        // e.g. "DTD_Active_DTD_Default_42".
        val hasDefaultUser = files.firstOrNull { it.name.contains(ACTIVE_USER_PREFIX + DEFAULT_USER_PREFIX) } != null

        // For a default user this keeps the inner prefix, e.g. "DTD_Active_DTD_Default_42" gives
        // "DTD_Default_42", so a plain user id never equals it.
        val lastSpecifiedUser = files.firstOrNull { it.name.contains(ACTIVE_USER_PREFIX) }?.let {
            it.name.removePrefix(ACTIVE_USER_PREFIX)
        }

        // Stripping both prefixes makes "DTD_Active_DTD_Default_42", "DTD_Default_42" and "42" all
        // compare as "42"; with a default user active, no earlier id and no folder for "u1",
        // calling with "u1" is unknown and returns false.
        val isUnknownUser = hasDefaultUser && prevUserId == null && files.none { file ->
            val folderId = file.name.removePrefix(ACTIVE_USER_PREFIX).removePrefix(DEFAULT_USER_PREFIX)
            folderId == userId
        }

        prevUserId = userId.ifEmpty { null }

        return !isUnknownUser && userId != lastSpecifiedUser
    }

    /**
     * True only when a folder exists for fromUserId (prefixes stripped), the ids differ, no marker
     * exists, and toUserId equals the active folder's name without its ACTIVE prefix; prevUserId
     * is updated only on that last step.
     */
    override fun isUserCanBeReplaced(fromUserId: String, toUserId: String): Boolean {
        val fileDirectory = fileDirectory ?: return false

        if (File(fileDirectory, DEVICE_COUNTING).exists() || fromUserId == toUserId)
            return false
        val files = fileDirectory.listFiles() ?: return false

        if (files.none { file ->
                val folderId = file.name.removePrefix(ACTIVE_USER_PREFIX).removePrefix(DEFAULT_USER_PREFIX)
                folderId == fromUserId
            }) {
            return false
        }

        val activeFile = files.firstOrNull { it.name.contains(ACTIVE_USER_PREFIX) } ?: return false
        val lastSpecifiedUser = activeFile.name.removePrefix(ACTIVE_USER_PREFIX)

        return (toUserId == lastSpecifiedUser).also {
            prevUserId = toUserId.ifEmpty { null }
        }
    }

    override fun readConfig(userId: String?) {
        // Read on the caller's thread, before the task is queued.
        val cacheTestExperiment = Core.getInstance().abTestInitialData.cacheTestExperiment
        QueueManager.remoteConfigStorageQueue {
            try {
                val configsDirectory = fileDirectory ?: return@remoteConfigStorageQueue
                val files = configsDirectory.listFiles() ?: return@remoteConfigStorageQueue
                val filesMap = mutableMapOf<String, File>()
                var isDeviceCountingType = false
                // Folders are bucketed by prefix, so if several share a prefix the one listed last
                // wins; the device-counting marker only sets the flag and is not stored.
                files.forEach { file ->
                    val name = file.name
                    if (name.startsWith(DEVICE_COUNTING)) {
                        isDeviceCountingType = true
                    } else if (name.startsWith(ACTIVE_USER_PREFIX + DEFAULT_USER_PREFIX)) {
                        filesMap[ACTIVE_USER_PREFIX + DEFAULT_USER_PREFIX] = file
                    } else if (name.startsWith(ACTIVE_USER_PREFIX)) {
                        filesMap[ACTIVE_USER_PREFIX] = file
                    } else if (name.startsWith(DEFAULT_USER_PREFIX)) {
                        filesMap[DEFAULT_USER_PREFIX] = file
                    } else {
                        // Unprefixed folders are keyed by their full name, which lets
                        // filesMap[userId] find a user's inactive folder.
                        filesMap[name] = file
                    }
                }
                // Null id keeps whichever active folder exists, preferring the default user's; a
                // non-empty id moves or renames folders to ACTIVE_USER_PREFIX + userId; an empty
                // id selects or creates the default user's active folder.
                val activeUserConfigDirectory: File? = when (userId) {
                    null -> {
                        filesMap[ACTIVE_USER_PREFIX + DEFAULT_USER_PREFIX] ?: filesMap[ACTIVE_USER_PREFIX]
                    }
                    else -> {
                        when {
                            userId.isNotEmpty() -> {
                                if (isDeviceCountingType) {
                                    // mutableMapOf keeps insertion order, so this takes the first
                                    // folder classified; in device-counting mode it is renamed to
                                    // the new user's active name.
                                    filesMap.values.firstOrNull().let { file ->
                                        renameFolderWithPrefix(file, ACTIVE_USER_PREFIX, userId)
                                    }
                                } else {
                                    val activeUserDirectory = filesMap[ACTIVE_USER_PREFIX + DEFAULT_USER_PREFIX] ?: filesMap[ACTIVE_USER_PREFIX]
                                    val activeUserId = activeUserDirectory?.name?.removePrefix(ACTIVE_USER_PREFIX)
                                    // A default active folder yields "DTD_Default_42" here, so any
                                    // identified user differs and the folders are rearranged.
                                    if (activeUserId != userId) {
                                        val movingDefaultConfigDirectory = filesMap[ACTIVE_USER_PREFIX + DEFAULT_USER_PREFIX]
                                        val movingActiveConfigDirectory = filesMap[ACTIVE_USER_PREFIX]
                                        val userConfigDirectory = filesMap[userId]
                                        (if (userConfigDirectory == null) {
                                            renameFolderWithPrefix(movingDefaultConfigDirectory, ACTIVE_USER_PREFIX, userId)
                                        } else {
                                            renameFolderWithPrefix(userConfigDirectory, ACTIVE_USER_PREFIX, userId)
                                        }).also {
                                            deleteFolderPrefix(movingDefaultConfigDirectory, ACTIVE_USER_PREFIX)
                                        }.also {
                                            deleteFolderPrefix(movingActiveConfigDirectory, ACTIVE_USER_PREFIX)
                                        }
                                    } else {
                                        activeUserDirectory
                                    }
                                }
                            }
                            userId.isEmpty() -> {
                                // Device-counting example: "DTD_Active_7" is renamed to
                                // "DTD_Active_DTD_Default_7".
                                filesMap[ACTIVE_USER_PREFIX + DEFAULT_USER_PREFIX] ?: if (isDeviceCountingType) {
                                    val movingConfigDirectory = filesMap.values.firstOrNull()
                                    movingConfigDirectory?.name?.removePrefix(ACTIVE_USER_PREFIX).let { defaultUserId ->
                                        File(configsDirectory, ACTIVE_USER_PREFIX + DEFAULT_USER_PREFIX + defaultUserId).also {
                                            movingConfigDirectory?.renameTo(it)
                                        }
                                    }
                                } else {
                                    (filesMap[DEFAULT_USER_PREFIX])?.let {
                                        // Passing the folder's own name adds only the ACTIVE
                                        // prefix, so "DTD_Default_42" becomes
                                        // "DTD_Active_DTD_Default_42"; the previous active folder
                                        // then loses its prefix.
                                        renameFolderWithPrefix(it, ACTIVE_USER_PREFIX, it.name)
                                    }.also {
                                        deleteFolderPrefix(filesMap[ACTIVE_USER_PREFIX], ACTIVE_USER_PREFIX)
                                    }
                                }
                            }
                            else -> null
                        }
                    }
                }

                // Unless caching of test experiments is enabled, test configs are dropped on each
                // read, so only the main configs load.
                if (activeUserConfigDirectory != null && !cacheTestExperiment) {
                    deleteTestExperimentFiles(activeUserConfigDirectory)
                }

                // If no folder was chosen, the null parent makes these bare file names resolved
                // against the process working directory.
                val newConfig = File(activeUserConfigDirectory, NEW_CONFIG_NAME)
                val activeConfig = File(activeUserConfigDirectory, ACTIVE_CONFIG_NAME)
                val newTestConfig = File(activeUserConfigDirectory, NEW_TEST_CONFIG)
                val activeTestConfig = File(activeUserConfigDirectory, ACTIVE_TEST_CONFIG)
                // Test entries are merged over the main ones, so a key present in both takes the
                // test value.
                localNewConfig = if (newConfig.exists()) {
                    val mNewConfig = fromJson(JSONObject(newConfig.readText())).toMutableMap()
                    if (newTestConfig.exists()) {
                        mNewConfig.putAll(fromJson(JSONObject(newTestConfig.readText())))
                    }
                    mNewConfig
                } else null
                localActiveConfig = if (activeConfig.exists()) {
                    val mActiveConfig = fromJson(JSONObject(activeConfig.readText())).toMutableMap()
                    if (activeTestConfig.exists()) {
                        mActiveConfig.putAll(fromJson(JSONObject(activeTestConfig.readText())))
                    }
                    mActiveConfig
                } else null
                // Skipped when any parse or read above throws, so a failed read leaves isRead
                // false.
                activeUserFolder = activeUserConfigDirectory
                isRead = true
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
            // The early returns above leave the lambda before this point, so the callback runs
            // only once a folder listing was obtained, even if parsing then failed.
            onComplete?.invoke()
        }
    }

    /**
     * A folder is deleted when its name, minus DEFAULT_USER_PREFIX, equals a given id;
     * "DTD_Active_5" keeps its ACTIVE prefix and so never matches "5".
     */
    override fun removeInactiveConfigFolders(usersIds: List<String>) {
        QueueManager.remoteConfigStorageQueue {
            try {
                fileDirectory?.listFiles()?.forEach { file ->
                    val actualUserId = file.name.removePrefix(DEFAULT_USER_PREFIX)
                    usersIds.forEach { id ->
                        if (actualUserId == id) {
                            file.deleteRecursively()
                        }
                    }
                }
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
        }
    }

    /**
     * Renames the first ACTIVE-prefixed folder to the ACTIVE name for userId (with
     * DEFAULT_USER_PREFIX for a default user) and points activeUserFolder at the new path.
     */
    override fun renameActiveConfigFolder(userId: String?, isDefaultUser: Boolean) {
        QueueManager.remoteConfigStorageQueue {
            userId?.let { userId ->
                fileDirectory?.let { configsDirectory ->
                    try {
                        configsDirectory.listFiles()?.let {
                            it.firstOrNull { file -> file.name.startsWith(ACTIVE_USER_PREFIX) }?.let {
                                val renamed = if (isDefaultUser) File(configsDirectory, ACTIVE_USER_PREFIX + DEFAULT_USER_PREFIX + userId)
                                else File(configsDirectory, ACTIVE_USER_PREFIX + userId)
                                it.renameTo(renamed)
                                activeUserFolder = renamed
                            }
                        }
                    } catch (throwable: Throwable) {
                        throwable.printStackTrace()
                    }
                }
            }
        }
    }

    override fun renameConfig(fromUserId: String, toUserId: String) {
        QueueManager.remoteConfigStorageQueue {
            fileDirectory?.let { configsDirectory ->
                try {
                    // Only an unprefixed (inactive) folder named fromUserId is renamed; prefixed
                    // folders are not matched.
                    val lastUserIdDirectory = File(configsDirectory, fromUserId)
                    if (lastUserIdDirectory.exists()) {
                        lastUserIdDirectory.renameTo(File(configsDirectory, toUserId))
                    }
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                }
            }
        }
    }

    /**
     * Lets the next awaitIfRead block until a fresh readConfig finishes.
     */
    override fun resetIsReady() {
        isRead = false
    }

    override fun setCountingType(isUserCounting: Boolean) {
        QueueManager.remoteConfigStorageQueue {
            fileDirectory?.let { configsDirectory ->
                try {
                    val deviceCountingType = File(configsDirectory, DEVICE_COUNTING)
                    if (isUserCounting) {
                        if (deviceCountingType.exists()) deviceCountingType.delete()
                    } else {
                        if (!deviceCountingType.exists()) deviceCountingType.createNewFile()
                    }
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                }
            }
        }
    }

    /**
     * Memory only; the file is written by writeConfig.
     */
    override fun updateNewConfig(newConfig: MutableMap<String, ConfigValue>) {
        localNewConfig = newConfig
    }

    /**
     * Demotes the currently active folder, creates or reuses the target ACTIVE folder and writes
     * the New files; NewTestConfig is written only for a non-empty test map, so an older one
     * already in the folder stays.
     */
    override fun writeConfig(userId: String, isDefault: Boolean, config: Map<String, ConfigValue>, testConfig: Map<String, ConfigValue>) {
        QueueManager.remoteConfigStorageQueue {
            fileDirectory?.let { configsDirectory ->
                try {
                    configsDirectory.listFiles()?.let { files ->
                        files.firstOrNull { directory -> directory.name.startsWith(ACTIVE_USER_PREFIX) }?.let { directory ->
                            val prevUserId = directory.name.removePrefix(ACTIVE_USER_PREFIX)
                            // The previously active user's folder loses its active prefix, unless
                            // it is the folder written below
                            if (prevUserId != if (isDefault) DEFAULT_USER_PREFIX + userId else userId) {
                                try {
                                    directory.renameTo(File(configsDirectory, prevUserId))
                                } catch (throwable: Throwable) {
                                    throwable.printStackTrace()
                                }
                            }
                        }
                    }

                    val activeUserDir = ACTIVE_USER_PREFIX + if (isDefault) DEFAULT_USER_PREFIX + userId else userId
                    File(configsDirectory, activeUserDir).apply {
                        if (!exists()) {
                            mkdirs()
                        }
                        activeUserFolder = this

                        File(this, NEW_CONFIG_NAME).apply {
                            writeText(toJson(config).toString())
                        }
                        if (testConfig.isNotEmpty()) {
                            File(this, NEW_TEST_CONFIG).apply {
                                writeText(toJson(testConfig).toString())
                            }
                        }
                    }
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                }
            }
        }
    }

    /**
     * Layout is filesDir/eltenix_remotes/<appKey>/<user folders>; null is returned if creating it
     * throws.
     */
    private fun createRemoteConfigFolder(appContext: Context, projectFolderName: String): File? {
        try {
            val projectsDirectory = File(appContext.filesDir, ELTENIX_REMOTES)
            if (!projectsDirectory.exists()) {
                projectsDirectory.mkdirs()
            }
            return File(projectsDirectory, projectFolderName).apply {
                if (!exists()) {
                    mkdirs()
                }
            }
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            return null
        }
    }

    private fun renameFolderWithPrefix(movingConfigDirectory: File?, directoryPrefix: String, userId: String): File? {
        return movingConfigDirectory?.let {
            File(fileDirectory, directoryPrefix + userId).apply {
                movingConfigDirectory.renameTo(this)
            }
        }
    }

    /**
     * Removes the prefix by renaming, e.g. "DTD_Active_42" becomes "42" inside fileDirectory, and
     * returns the new path.
     */
    private fun deleteFolderPrefix(movingConfigDirectory: File?, directoryPrefix: String): File? {
        return movingConfigDirectory?.let {
            val actualUserId = movingConfigDirectory.name.removePrefix(directoryPrefix)
            val movingDirectory = File(fileDirectory, actualUserId)
            movingConfigDirectory.renameTo(movingDirectory)
            movingDirectory
        }
    }

    /**
     * Each entry becomes {"<value.toString()>": sourceInt}, overwriting what JSONObject(map) put
     * there; e.g. "timeout" holding 30 with a source whose value is 1 is saved as
     * {"timeout":{"30":1}}, so the value comes back from fromJson as a String.
     */
    private fun toJson(map: Map<String, ConfigValue>): JSONObject {
        val json: JSONObject = JSONObject(map)
        map.forEach {
            val config = JSONObject().also { configJson ->
                configJson.put(it.value.value.toString(), it.value.source.value)
            }
            json.put(it.key, config)
        }
        return json
    }

    /**
     * Entries whose source int matches no DTDRemoteConfigSource are dropped; a non-object entry
     * makes getJSONObject throw, which aborts readConfig's whole try block.
     */
    private fun fromJson(json: JSONObject): Map<String, ConfigValue> {
        val map: MutableMap<String, ConfigValue> = mutableMapOf()
        json.keys().forEach { key: String ->
            val configJson = json.getJSONObject(key)
            JSONObject(configJson.toString()).also {
                val valueKeys = it.keys()
                var configValueString: Any = ""
                var configValueSource = 0
                // Only the first entry holds the value and its source
                if (valueKeys.hasNext()) {
                    val valueKey = valueKeys.next()
                    configValueString = valueKey
                    configValueSource = it.getInt(valueKey)
                }
                enumValues<DTDRemoteConfigSource>().firstOrNull { enum ->
                    enum.value == configValueSource
                }?.let { source ->
                    map[key] = ConfigValue(configValueString, source)
                }
            }
        }
        return map
    }

    /**
     * Replaces any earlier callback; the queued check runs after reads already queued, and if
     * isRead is true by then it invokes the callback at once.
     */
    private fun setOnCompleteCallback(onComplete: () -> Unit) {
        this.onComplete = onComplete
        QueueManager.remoteConfigStorageQueue {
            if (isRead) {
                this.onComplete?.invoke()
            }
        }
    }

    /**
     * Runs on the calling thread, and both callers invoke it from queued tasks; only exceptions
     * are caught, not other throwables.
     */
    private fun deleteTestExperimentFiles(directory: File) {
        try {
            val newTestConfig = File(directory, NEW_TEST_CONFIG)
            val activeTestConfig = File(directory, ACTIVE_TEST_CONFIG)
            if (newTestConfig.exists()) {
                newTestConfig.delete()
            }
            if (activeTestConfig.exists()) {
                activeTestConfig.delete()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
