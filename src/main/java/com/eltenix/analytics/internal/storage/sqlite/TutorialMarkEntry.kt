/*
 * Holds the tutorial-mark table name and column names as constants for SQL.
 */
package com.eltenix.analytics.internal.storage.sqlite

internal object TutorialMarkEntry {
    const val tableName = "tutorialMarkEntry"
    const val id = "_id"
    const val userId = "userId"
    const val step = "step"
}
