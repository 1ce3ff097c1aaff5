/*
 * Relays events from an attached logic broadcaster to listeners that callers register. Attaching a
 * broadcaster installs two lambdas on it. One forwards identifiers to the identifiers listener,
 * and the other turns the counting flag into 1 or 0. Initialization completion is remembered, so a
 * callback that is set afterwards still fires.
 */
package com.eltenix.analytics.internal.modues.observers

import android.os.Handler
import android.os.Looper
import com.eltenix.analytics.external.analytics.DTDIdentifiersListener
import com.eltenix.analytics.internal.queue.QueueManager

internal class AnalyticsObserver : IAnalyticsObserver {
    private var identifiersListener: DTDIdentifiersListener? = null
    private var userCountingListener: IUserCountingListener? = null
    private var logicBroadcaster: ILogicBroadcaster? = null
    private var initializationCompleteCallback: (() -> Unit)? = null
    private var isInitializationFinished: Boolean = false

    /**
     * Posts rather than invoking directly, so the callback runs on the main looper whatever the
     * calling thread; the callback field is read when the post runs.
     */
    private fun notifyFinishInitialization() {
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post { this.initializationCompleteCallback?.invoke() }
    }

    private fun prepareCallback() {
        val logicBroadcaster = this.logicBroadcaster ?: return
        // Null and zero are both dropped, so only other identifiers reach the listener.
        logicBroadcaster.onBackendIdentifiersUpdate = { elteNixID ->
            if (elteNixID != null && elteNixID != 0L) {
                this.identifiersListener?.didReceiveEltenixId(elteNixID)
            }
        }
    }

    private fun prepareUserCountingCallback() {
        val logicBroadcaster = this.logicBroadcaster ?: return
        logicBroadcaster.userCounting = { isEnabled ->
            this.userCountingListener?.onChanged(if (isEnabled) 1 else 0)
        }
    }

    override fun addIdentifiersListener(identifiersListener: DTDIdentifiersListener?) {
        this.identifiersListener = identifiersListener
        // Runs forceUpdate on the incoming queue so a newly added listener can be brought up to
        // date; this does nothing while no broadcaster is attached.
        QueueManager.runIncoming {
            logicBroadcaster?.forceUpdate()
        }
    }

    override fun addLogicReceiver(logicBroadcaster: ILogicBroadcaster) {
        this.logicBroadcaster = logicBroadcaster
        prepareCallback()
        prepareUserCountingCallback()
    }

    override fun addUserCountingListener(userCountingListener: IUserCountingListener) {
        this.userCountingListener = userCountingListener
    }

    override fun finishInitialization() {
        this.isInitializationFinished = true
        notifyFinishInitialization()
    }

    override fun setInitializationCallBack(callback: (() -> Unit)?) {
        this.initializationCompleteCallback = callback
        // Handles a callback set after finishInitialization already ran, which would otherwise
        // never be notified.
        if (this.isInitializationFinished) {
            notifyFinishInitialization()
        }
    }
}
