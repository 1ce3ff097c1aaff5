/*
 * Adapts a ReferrerClient's callbacks to the start and stop listener interfaces. Each call first
 * stores its listener in a field, then hands the one shared referrerClientListener to the client.
 * When the client calls back later, that object reads the field and reports an
 * InstallReferrerState or a close event. Exceptions thrown during the call itself go straight to
 * the passed listener instead. Because callbacks read the fields at callback time, a later start
 * or stop call redirects results still pending from an earlier one.
 */
package com.eltenix.analytics.internal.platform.repository

import android.os.DeadObjectException

import com.eltenix.analytics.internal.platform.repository.playservice.IInstallReferrerStartConnectionListener
import com.eltenix.analytics.internal.platform.repository.playservice.IInstallReferrerStopConnectionListener
import com.eltenix.analytics.internal.platform.repository.playservice.IReferrerClientListener
import com.eltenix.analytics.internal.platform.repository.playservice.InstallReferrerState
import com.eltenix.analytics.internal.platform.repository.playservice.ReferrerClient

internal class PlayServiceRepository(private val referrerClient: ReferrerClient) :
    IPlayServiceRepository {

    private var startInstallReferrerListener: IInstallReferrerStartConnectionListener? = null
    private var stopInstallReferrerListener: IInstallReferrerStopConnectionListener? = null

    /**
     * The same object is passed to both startConnection and endConnection, so every client
     * callback lands in this instance whichever call triggered it.
     */
    private val referrerClientListener = object : IReferrerClientListener {

        override fun onReferrerSetup(
            installReferrer: String,
            googlePlayInstantParam: Boolean,
            installBeginTimestampSeconds: Long,
            referrerClickTimestampSeconds: Long
        ) {
            // The four raw values go unchanged into InstallReferrerData; nothing is delivered if
            // no start call has set a listener yet.
            startInstallReferrerListener?.referrerSetupFinished(
                InstallReferrerState.InstallReferrerData(
                    installReferrer,
                    googlePlayInstantParam,
                    installBeginTimestampSeconds,
                    referrerClickTimestampSeconds
                )
            )
        }

        override fun onReferrerServiceDisconnected() {
            startInstallReferrerListener?.referrerServiceDisconnected()
        }

        override fun onReferrerFeatureNotSupported() {
            startInstallReferrerListener?.referrerSetupFinished(
                InstallReferrerState.FeatureNotSupported
            )
        }

        override fun onReferrerServiceUnavailable() {
            startInstallReferrerListener?.referrerSetupFinished(
                InstallReferrerState.ServiceUnavailable
            )
        }

        // Closing is reported to the stop listener of the latest stopInstallReferrerConnection call.
        override fun onReferrerServiceConnectionClosed() {
            stopInstallReferrerListener?.referrerConnectionClosed()
        }

        override fun onReferrerSetupFail() {
            startInstallReferrerListener?.referrerSetupFinished(
                InstallReferrerState.ReceiveStateFail
            )
        }
    }

    /**
     * The listener is assigned before startConnection so that a callback fired during that call
     * already finds it. SecurityException, NoClassDefFoundError and DeadObjectException each map
     * to their own state, and any other Exception reports FeatureNotSupported.
     */
    override fun startInstallReferrerConnection(installReferrerListener: IInstallReferrerStartConnectionListener) {
        try {
            startInstallReferrerListener = installReferrerListener
            referrerClient.startConnection(referrerClientListener)
        } catch (se: SecurityException) {
            installReferrerListener.referrerSetupFinished(
                InstallReferrerState.SecurityException
            )
        } catch (iro: NoClassDefFoundError) {
            installReferrerListener.referrerSetupFinished(
                InstallReferrerState.NoInstallReferrerImplementation
            )
        } catch (doe: DeadObjectException) {
            // DeadObjectException is itself an Exception, so this clause must stay ahead of the
            // general one to keep its own state; NoClassDefFoundError is an Error and would never
            // reach the general clause.
            installReferrerListener.referrerSetupFinished(
                InstallReferrerState.DeadObjectException
            )
        } catch (e: Exception) {
            installReferrerListener.referrerSetupFinished(
                InstallReferrerState.FeatureNotSupported
            )
        }
    }

    /**
     * The passed listener hears about a normal close through the client's callback, and about
     * failures thrown by endConnection.
     */
    override fun stopInstallReferrerConnection(installReferrerListener: IInstallReferrerStopConnectionListener) {
        try {
            // The listener is stored first, as in the start path, so a close callback fired during
            // endConnection still reaches it. A class missing at runtime maps to
            // referrerServiceNoDefinition, and every other Exception maps to
            // referrerObjectNotExist.
            stopInstallReferrerListener = installReferrerListener
            referrerClient.endConnection(referrerClientListener)
        } catch (e: NoClassDefFoundError) {
            installReferrerListener.referrerServiceNoDefinition()
        } catch (doe: DeadObjectException) {
            installReferrerListener.referrerObjectNotExist()
        } catch (e: Exception) {
            installReferrerListener.referrerObjectNotExist()
        }
    }
}
