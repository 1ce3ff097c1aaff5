/*
 * Constant names for the deviceIdentifiers table and its nine columns. The object is named
 * IdentifiersEntry while the table string is deviceIdentifiers, so search by the constant rather
 * than the literal.
 */
package com.eltenix.analytics.internal.storage.sqlite

internal object IdentifiersEntry {
    const val tableName = "deviceIdentifiers"
    const val id = "_id"
    const val projectId = "projectId"
    const val deviceIdentifier = "deviceIdentifier"
    const val previousDeviceIdentifier = "previousDeviceIdentifier"
    const val eltenixId = "eltenixId"
    const val eltenixIdTimestamp = "eltenixIdTimestamp"
    const val uuid = "uuid"
    const val crossPlatformEltenixId = "crossPlatformEltenixId"
    const val isValid = "isValid"
}
