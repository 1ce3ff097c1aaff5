package com.quarilin.ads.consentmanagement.base

/** Holds parameters used for CMP debug settings. */
internal data class CmpDebugParameters(
    val testDeviceIdentifiers: List<String>,
    val geo: CmpDebugGeo,
)
