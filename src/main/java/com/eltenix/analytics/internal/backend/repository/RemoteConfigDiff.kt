/*
 * Collects the deleted and updated keys from several diffs into one.
 */
package com.eltenix.analytics.internal.backend.repository

data class RemoteConfigDiff(var deletedKeys: List<String> = mutableListOf(),
                                 var updatedKeys: List<String> = mutableListOf()
) {
    /**
     * Copies each list before appending, because the fields are read-only Lists, and keeps
     * duplicates, so [a] plus [a] gives [a, a].
     */
    fun add(next: RemoteConfigDiff) {
        val deleted = deletedKeys.toMutableList()
        deleted.addAll(next.deletedKeys)
        deletedKeys = deleted
        val updated = updatedKeys.toMutableList()
        updated.addAll(next.updatedKeys)
        updatedKeys = updated
    }
}
