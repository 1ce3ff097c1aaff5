/*
 * Constant names for the abTestExperimentsState table. Its five columns include userId and
 * experimentId alongside `_id`.
 */
package com.eltenix.analytics.internal.storage.sqlite

internal object ExperimentsStateEntry {
    const val tableName = "abTestExperimentsState"
    const val id = "_id"
    const val userId = "userId"
    const val experimentId = "experimentId"
    const val runAbility = "runAbility"
    const val involvement = "involvement"
}
