/*
 * Front for push-notification calls. Each method posts its work to the incoming queue and, when
 * that work runs, delegates to the attached messaging logic. Calls that execute before initialize
 * attaches the logic are logged and dropped. initialize itself is not queued, so it assigns the
 * logic directly.
 */
package com.eltenix.analytics.internal.modues.messaging

import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager

internal class MessagingLogicProxy : IMessagingProxy {
    private var messagingLogic: IMessaging? = null

    /**
     * Only logs; the call that triggered it is dropped, not retried.
     */
    private fun logNotInitialized(method: String) {
        Logger.error(
            "In the $method method an error has occurred: The SDK is not initialized yet!", null
        )
    }

    override fun initialize(messagingLogic: IMessaging) {
        this.messagingLogic = messagingLogic
    }

    override fun pushOpened(timestamp: Long, pushId: Int, button: String?) {
        QueueManager.runIncoming {
            // The elvis branch runs only when messagingLogic is null, because the delegated
            // methods return Unit rather than null.
            messagingLogic?.pushOpened(timestamp, pushId, button)
                ?: logNotInitialized("pushOpened")
        }
    }

    override fun pushReceive(timestamp: Long, pushId: Int) {
        QueueManager.runIncoming {
            messagingLogic?.pushReceive(timestamp, pushId)
                ?: logNotInitialized("pushReceive")
        }
    }

    override fun pushToken(token: String, isAllowed: Boolean) {
        QueueManager.runIncoming {
            messagingLogic?.pushToken(token, isAllowed)
                ?: logNotInitialized("pushToken")
        }
    }
}
