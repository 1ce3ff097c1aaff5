/*
 * Wraps the Play Install Referrer client so that connection results reach a caller-supplied
 * IReferrerClientListener as ReferrerState values. The client is built from the context on first
 * use, without synchronization, so startConnection and endConnection belong on one thread. The
 * library's setup and disconnect callbacks are re-posted through QueueManager.runIncoming before
 * the listener hears them. endConnection instead notifies the listener directly on the caller's
 * thread. Call startConnection to obtain referrer details; endConnection reports closure whether
 * or not a connection was made.
 */
package com.eltenix.analytics.internal.platform.repository.playservice

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.eltenix.analytics.internal.queue.QueueManager

internal class ReferrerClient(private val context: Context) {

    /**
     * LazyThreadSafetyMode.NONE gives no guard against two threads building separate clients at
     * once.
     */
    private val installReferrerClient by lazy(LazyThreadSafetyMode.NONE) {
        InstallReferrerClient.newBuilder(context).build()
    }

    fun endConnection(referrerListener: IReferrerClientListener) {
        installReferrerClient?.let {
            // Only a ready client is ended. The listener is still told the connection closed in
            // every case.
            if (it.isReady()) {
                it.endConnection()
            }
        }
        referrerListener.onReferrerServiceConnectionClosed()
    }

    fun startConnection(referrerListener: IReferrerClientListener) {
        installReferrerClient?.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                QueueManager.runIncoming {
                    // Translate the setup result into a referrer state for the listener
                    val state = when (responseCode) {
                        // The installReferrer read is inside try because it can throw, for example
                        // if the service dropped after setup. Any exception becomes
                        // ReceiveStateFail instead of escaping the queued task.
                        InstallReferrerClient.InstallReferrerResponse.OK -> try {
                            val details = this@ReferrerClient.installReferrerClient.installReferrer
                            ReferrerState.ReferrerData(
                                details.installReferrer,
                                details.googlePlayInstantParam,
                                details.installBeginTimestampSeconds,
                                details.referrerClickTimestampSeconds
                            )
                        } catch (e: Exception) {
                            ReferrerState.ReceiveStateFail
                        }
                        InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED ->
                            ReferrerState.FeatureNotSupported
                        InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE ->
                            ReferrerState.ServiceUnavailable
                        InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED ->
                            ReferrerState.ServiceDisconnected
                        // Any response code not matched here falls through to
                        // NoInstallReferrerImplementation.
                        InstallReferrerClient.InstallReferrerResponse.PERMISSION_ERROR ->
                            ReferrerState.BindNotAllowed
                        else -> ReferrerState.NoInstallReferrerImplementation
                    }
                    referrerListener.onReferrerStateReceived(state)
                }
            }

            // Fires when the service connection drops after setup. The listener gets the same
            // ServiceDisconnected state as the SERVICE_DISCONNECTED setup code.
            override fun onInstallReferrerServiceDisconnected() {
                QueueManager.runIncoming {
                    referrerListener.onReferrerStateReceived(ReferrerState.ServiceDisconnected)
                }
            }
        })
    }
}
