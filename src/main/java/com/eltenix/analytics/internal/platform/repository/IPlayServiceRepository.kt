/*
 * Opens and closes the install-referrer connection. Neither call returns a value, so outcomes
 * arrive through the listener passed to each.
 */
package com.eltenix.analytics.internal.platform.repository

import com.eltenix.analytics.internal.platform.repository.playservice.IInstallReferrerStartConnectionListener
import com.eltenix.analytics.internal.platform.repository.playservice.IInstallReferrerStopConnectionListener

internal interface IPlayServiceRepository {
    fun startInstallReferrerConnection(installReferrerListener: IInstallReferrerStartConnectionListener)
    fun stopInstallReferrerConnection(installReferrerListener: IInstallReferrerStopConnectionListener)
}
