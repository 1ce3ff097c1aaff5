/*
 * Pairs a remote config value of any type with its source.
 */
package com.eltenix.analytics.internal.domain.events.abTests

import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource

data class ConfigValue(
    val value: Any,
    var source: DTDRemoteConfigSource,
)
