package com.quarilin.ads.consentmanagement.base

/** Represents a geography for CMP debug settings. */
internal enum class CmpDebugGeo {
    /**
     * Debug geography that the CMP should act as if the device were in.
     */
    EEA,
    US,
    OTHER,
}
