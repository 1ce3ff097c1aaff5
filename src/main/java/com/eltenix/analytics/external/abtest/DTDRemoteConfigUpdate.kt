/*
 * Lists the remote config keys reported as changed in one update.
 */
package com.eltenix.analytics.external.abtest

data class DTDRemoteConfigUpdate(val keys: List<DTDRemoteConfigChangeKey>)
