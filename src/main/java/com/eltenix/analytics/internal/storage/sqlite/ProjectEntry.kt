/*
 * Constant names for the projects table and its twelve columns. Being `const val`s, they are
 * inlined at compile time, so a renamed value reaches callers only after they are recompiled. A
 * column already on disk keeps its old name.
 */
package com.eltenix.analytics.internal.storage.sqlite

internal object ProjectEntry {
    const val tableName = "projects"
    const val id = "_id"
    const val applicationKey = "applicationKey"
    const val applicationBundle = "applicationBundle"
    const val applicationVersion = "applicationVersion"
    const val applicationBuildVersion = "applicationBuildVersion"
    const val savedTime = "savedTime"
    const val activeUserId = "activeUserId"
    const val configuration = "configuration"
    const val trackingAvailable = "trackingAvailable"
    const val categoriesVersion = "categoriesVersion"
    const val isReferralSent = "isReferralSent"
    const val isMigrated = "isMigrated"
}
