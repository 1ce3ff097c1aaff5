/*
 * Records, as boolean flags, which startup and session-tracking steps have been reported, and runs
 * timed self-checks on the main looper. Reporting that a step started posts a delayed failure
 * runnable. Reporting the matching later step removes it, so the listener fires only if that later
 * step is not reported within the test's checkTime. The pairs are core initialization called and
 * finished, lifecycle subscription and app start, and application run called and request called.
 * When a check fires, the listener gets the test, a message and a fresh nested snapshot of all
 * flags plus the lifecycle watcher dump.
 */
package games.my.mrgs.internal.diagnostics

import android.os.Handler
import android.os.Looper
import games.my.mrgs.internal.lifecycle.LifecycleWatcher

internal class CoreDiagnostic(
    private val onTestFailedListener: ((test: SelfDiagnostics.Tests, msg: String, diagnostic: MutableMap<String, Any>) -> Unit),
) {

    /**
     * Builds a new map on every call, grouped into four sections, so each failure report reflects
     * the flags at the moment the check fired. Callers may add keys to it freely.
     */
    private fun collectDiagnostic(): MutableMap<String, Any> {
        return mutableMapOf<String, Any>().apply {
            this["init_provider"] = mutableMapOf<String, Any>().apply {
                this["init_called"] = isInitProviderCalled
                this["with_application"] = isInitProviderCalledWithApp
                this["session_watcher_initialization_called"] = isInitProviderInitializedWatcher
            }
            this["session_watcher"] = mutableMapOf<String, Any>().apply {
                this["no_missed_event"] = noWatcherMissedEvent
                this["missed_one_event"] = hasWatcherMissedOneEvent
                this["missed_two_events"] = hasWatcherMissedTwoEvents
                this["missed_event_blocked"] = hasWatcherMissedEventBlocked
                // The dump is taken from the LifecycleWatcher singleton at snapshot time, not when
                // the events happened.
                this["dump"] = LifecycleWatcher.getInstance().dump()
            }
            this["core"] = mutableMapOf<String, Any>().apply {
                this["initialization_called"] = isCoreInitializationCalled
                this["initialization_finished"] = isCoreInitializationFinished
                this["session_tracking_subscribed"] = isSubscribeOnLifecycleCalled
                this["on_app_start_called"] = isOnAppStartCalled
                this["on_activity_resume_called"] = isOnActivityResumeCalled
            }
            this["application_run"] = mutableMapOf<String, Any>().apply {
                this["called"] = isApplicationRunCalled
                this["with_device_id"] = isApplicationRunWithDeviceIdCalled
                this["request_called"] = isApplicationRunRequestCalled
                this["response_success"] = isApplicationRunResponseSuccess
                this["response_failed"] = isApplicationRunResponseFailed
            }
        }
    }

    private var isInitProviderCalled = false
    fun onInitProviderCalled() {
        isInitProviderCalled = true
    }

    private var isInitProviderCalledWithApp = false
    fun onInitProviderCalledWithApp() {
        isInitProviderCalledWithApp = true
    }

    private var isInitProviderInitializedWatcher = false
    fun initProviderInitializedWatcher() {
        isInitProviderInitializedWatcher = true
    }

    private var noWatcherMissedEvent = false
    fun noMissedEvent() {
        noWatcherMissedEvent = true
    }

    private var hasWatcherMissedOneEvent = false
    fun missedOneEvent() {
        hasWatcherMissedOneEvent = true
    }

    private var hasWatcherMissedTwoEvents = false
    fun missedTwoEvents() {
        hasWatcherMissedTwoEvents = true
    }

    private var hasWatcherMissedEventBlocked = false
    fun missedEventBlocked() {
        hasWatcherMissedEventBlocked = true
    }

    private var isCoreInitializationCalled = false
    fun onCoreInitializationCalled() {
        isCoreInitializationCalled = true
        // Calling this again posts another copy. One onCoreInitializationFinished still cancels
        // both, because removeCallbacks drops every pending post of the same Runnable.
        checkRunner.postDelayed(testCoreInitialization, SelfDiagnostics.Tests.CORE_INITIALIZATION.checkTime)
    }

    private var isCoreInitializationFinished = false
    fun onCoreInitializationFinished() {
        isCoreInitializationFinished = true
        // If this is reported before onCoreInitializationCalled, nothing is pending yet, and the
        // check posted afterwards will still fire.
        checkRunner.removeCallbacks(testCoreInitialization)
    }

    private var isSubscribeOnLifecycleCalled = false
    fun onSubscribeOnLifecycleCalled() {
        isSubscribeOnLifecycleCalled = true
        checkRunner.postDelayed(testSubscribeOnLifecycle, SelfDiagnostics.Tests.TRACKING_SESSIONS.checkTime)
    }

    private var isOnAppStartCalled = false
    fun onAppStartCalled() {
        isOnAppStartCalled = true
        // App start is the completion signal for the session-tracking check.
        // onActivityResumeCalled only sets a flag and cancels nothing.
        checkRunner.removeCallbacks(testSubscribeOnLifecycle)
    }

    private var isOnActivityResumeCalled = false
    fun onActivityResumeCalled() {
        isOnActivityResumeCalled = true
    }

    private var isApplicationRunCalled = false
    fun onApplicationRunCalled() {
        // The guard keeps repeated calls from scheduling more than one application-run check.
        if (isApplicationRunCalled) {
            return
        }

        isApplicationRunCalled = true
        checkRunner.postDelayed(testApplicationRun, SelfDiagnostics.Tests.APPLICATION_RUN.checkTime)
    }

    private var isApplicationRunWithDeviceIdCalled = false
    fun onApplicationRunWithDeviceIdCalled() {
        isApplicationRunWithDeviceIdCalled = true
    }

    private var isApplicationRunRequestCalled = false
    fun onApplicationRunRequestCalled() {
        // Only the first request report cancels the check. Later calls return early and leave the
        // flag unchanged.
        if (isApplicationRunRequestCalled) {
            return
        }

        isApplicationRunRequestCalled = true
        checkRunner.removeCallbacks(testApplicationRun)
    }

    private var isApplicationRunResponseSuccess = false
    private var isApplicationRunResponseFailed = false

    /**
     * Uses the main looper, so the check runnables and the listener run on the main thread.
     */
    private var checkRunner: Handler = Handler(Looper.getMainLooper())
    /**
     * The runnables are kept in fields because removeCallbacks matches by instance. A fresh lambda
     * at removal time would not cancel the posted check.
     */
    private val testCoreInitialization: Runnable = Runnable {
        onTestFailedListener.invoke(
            SelfDiagnostics.Tests.CORE_INITIALIZATION,
            "core initialization was not finished",
            collectDiagnostic(),
        )
    }
    private val testSubscribeOnLifecycle: Runnable = Runnable {
        onTestFailedListener.invoke(
            SelfDiagnostics.Tests.TRACKING_SESSIONS,
            "tracking session is broken",
            collectDiagnostic(),
        )
    }

    private val testApplicationRun: Runnable = Runnable {
        testApplicationRunFailed()
    }

    /**
     * When called from testApplicationRun, resp is null, so the snapshot has no server response
     * entry. An empty string is also left out.
     */
    private fun testApplicationRunFailed(resp: String? = null) {
        val diagnostic: MutableMap<String, Any> = collectDiagnostic()
        resp?.let {
            if (it.isNotEmpty()) {
                diagnostic["application_run_server_response"] = it
            }
        }
        onTestFailedListener.invoke(
            SelfDiagnostics.Tests.APPLICATION_RUN,
            "applicationRun was not sent",
            diagnostic,
        )
    }
}
