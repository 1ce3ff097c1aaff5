/*
 * Closed set of outcomes a referrer lookup can report. One data case carries the referrer string,
 * the instant-app flag and two timestamps in seconds. Parameterless objects stand for each failure
 * or connection state.
 */
package com.eltenix.analytics.internal.platform.repository.playservice

internal sealed class ReferrerState {
    object NoInstallReferrerImplementation : ReferrerState()
    object FeatureNotSupported : ReferrerState()
    object BindNotAllowed : ReferrerState()
    object ReceiveStateFail : ReferrerState()
    object ServiceUnavailable : ReferrerState()
    object ServiceDisconnected : ReferrerState()
    object ServiceConnectionEnded : ReferrerState()

    data class ReferrerData(
        val installReferrer: String,
        val googlePlayInstantParam: Boolean,
        val installBeginTimeStampSeconds: Long,
        val referrerClickTimestampSeconds: Long
    ) : ReferrerState()
}
