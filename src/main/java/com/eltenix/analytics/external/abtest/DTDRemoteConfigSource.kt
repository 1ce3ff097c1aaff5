package com.eltenix.analytics.external.abtest

/**
 * Where a remote config value comes from; [value] is the number it is stored under.
 */
enum class DTDRemoteConfigSource(val value: Int) {
    /**
     * These numbers are stored values, so changing one misreads the values stored before the
     * change.
     */
    Undefined(0),
    Server(1),
    Defaults(2)
}
