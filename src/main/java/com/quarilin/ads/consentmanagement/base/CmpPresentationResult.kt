package com.quarilin.ads.consentmanagement.base

/** Consent presentation result. */
internal enum class CmpPresentationResult {
    /** The consent form was shown successfully. */
    SUCCESS,

    /** The consent form does not need to be shown */
    NOT_REQUIRED,
}
