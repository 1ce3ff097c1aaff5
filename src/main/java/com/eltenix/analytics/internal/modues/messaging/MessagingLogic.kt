/*
 * Turns push-notification callbacks into analytics events. Each method reads the current session
 * from the activity service, builds a PushOpened, PushReceived or PushToken event, and adds it to
 * the events service. It then asks the analytics proxy to send buffered events immediately. The
 * session id is attached only when the activity service reports a valid session; otherwise the
 * event carries null.
 */
package com.eltenix.analytics.internal.modues.messaging

import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.domain.events.push.PushOpened
import com.eltenix.analytics.internal.domain.events.push.PushReceived
import com.eltenix.analytics.internal.domain.events.push.PushToken
import com.eltenix.analytics.internal.services.IActivityService
import com.eltenix.analytics.internal.services.IEventsService

internal class MessagingLogic(servicesFactory: IServicesFactory) : IMessaging {

    private val eventsService: IEventsService = servicesFactory.eventsService


    private val activityService: IActivityService = servicesFactory.activityService

    override fun pushOpened(timestamp: Long, pushId: Int, button: String?) {
        // The id is read before the validity check and discarded when isValidSession returns
        // false.
        val sessionId = activityService.getSessionId()

        val event = PushOpened(
            timestamp = timestamp,
            sessionId = if (activityService.isValidSession()) sessionId else null,
            pushId = pushId,
            button = button
        )
        eventsService.addEvent(event)
        // Requesting a send right after addEvent pushes the new event out along with anything else
        // buffered. This depends on Core.getInstance already holding an analyticsProxy.
        Core.getInstance().analyticsProxy.sendBufferedEvents()

    }

    override fun pushReceive(timestamp: Long, pushId: Int) {
        val sessionId = activityService.getSessionId()

        val event = PushReceived(
            timestamp = timestamp,
            sessionId = if (activityService.isValidSession()) sessionId else null,
            pushId = pushId
        )
        eventsService.addEvent(event)
        Core.getInstance().analyticsProxy.sendBufferedEvents()
    }

    override fun pushToken(token: String, isAllowed: Boolean) {
        val sessionId = activityService.getSessionId()

        // Unlike the other two events, token events take no timestamp argument.
        val event = PushToken(
            sessionId = if (activityService.isValidSession()) sessionId else null,
            token = token, isAllowed = isAllowed
        )
        eventsService.addEvent(event)
        Core.getInstance().analyticsProxy.sendBufferedEvents()
    }
}
