/*
 * Holds the config values and experiment values, each keyed by name, with a userId and an
 * isDefault flag.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue

data class UserRemoteConfig(
    val config: Map<String, ConfigValue>,
    val testExperimentConfig: Map<String, ConfigValue>,
    val userId: String,
    val isDefault: Boolean
)
