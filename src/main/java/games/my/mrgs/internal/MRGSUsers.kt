/*
 * Announces a change of user ID, null included. notifyUserChanged first emits the ID to a shared
 * flow, then hands it to the mob-tracking dispatcher and the service's customer user ID. The two
 * steps are wrapped separately, so a failure in one is logged and does not stop the other.
 */
package games.my.mrgs.internal

import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * With replay = 1, a new collector gets the latest ID at once. The extra buffer lets tryEmit go
 * through without suspending.
 */
private val _onUserChangedEvent = MutableSharedFlow<String?>(
    replay = 1,
    extraBufferCapacity = 10,
)

internal val onUserChangedEvent: SharedFlow<String?> = _onUserChangedEvent.asSharedFlow()

internal fun notifyUserChanged(newUserId: String?) {
    runCatching {
        _onUserChangedEvent.tryEmit(newUserId)
    }.onFailure {
        MRGSLog.error("MRGSUsers couldn't notify user changes, cause:", it)
    }

    runCatching {
        MRGSMobTrackingDispatcher.dispatchUserId(newUserId)

        (MRGService.getInstance() as? MRGServiceImpl)?.setCustomerUserId(newUserId)
    }.onFailure {
        MRGSLog.error("MRGSUsers couldn't notify(old) user changes, cause:", it)
    }
}
