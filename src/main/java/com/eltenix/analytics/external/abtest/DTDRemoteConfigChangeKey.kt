/*
 * Pairs one changed remote config key with the source it came from.
 */
package com.eltenix.analytics.external.abtest

data class DTDRemoteConfigChangeKey(val key: String, val source: DTDRemoteConfigSource)
