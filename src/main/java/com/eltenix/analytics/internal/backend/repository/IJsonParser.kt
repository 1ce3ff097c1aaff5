/*
 * Turns raw JSON text into the typed results the backend calls return.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.backend.BackendConfig

internal interface IJsonParser {
    fun parseConfig(json: String): BackendConfig
    fun parseBackendUserData(json: String): BackendUserData
    /**
     * Returns the sealed base type, so callers must check which subtype arrived.
     */
    fun parseRemoteConfig(json: String): RemoteConfigSealedClass
    fun parseAbTestOffer(json: String): AbTestOffer
}
