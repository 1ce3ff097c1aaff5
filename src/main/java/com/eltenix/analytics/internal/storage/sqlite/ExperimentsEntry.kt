/*
 * Constant names for the abTestExperiments table and its nine columns. The object is called
 * ExperimentsEntry, but the table string carries an abTest prefix.
 */
package com.eltenix.analytics.internal.storage.sqlite

internal object ExperimentsEntry {
    const val tableName = "abTestExperiments"
    const val id = "_id"
    const val projectId = "projectId"
    const val experimentId = "experimentId"
    const val conditions = "conditions"
    const val parameters = "parameters"
    const val isTesting = "isTesting"
    const val creationDate = "creationDate"
    const val updateDate = "updateDate"
    const val completionDate = "completionDate"
}
