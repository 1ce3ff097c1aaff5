package com.quarilin.ads.mediation.base.initialize

import androidx.annotation.VisibleForTesting

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import yads.RunPlan

/**
 * One-shot, single-flight initializer for SDK init flows with callbacks.
 *
 * - Safe for concurrent callers: only one flight runs, others wait and get the same result.
 * - Does not cache failures: if a run fails, the next caller can retry.
 */
class SingleFlightInitializer<T> {
    sealed class Result<out T> {
        class Success<T>(val value: T) : Result<T>()
        class Failure(val cause: Any? = null) : Result<Nothing>()
    }

    /**
     * Only a success ever sets cachedValue, so a failed run never counts as completed.
     */
    val isCompleted: Boolean get() = cachedValue != null

    private val mutex = Mutex()

    @Volatile
    private var cachedValue: T? = null

    /**
     * Non-null only while a lead flight is running; joiners await this same deferred.
     */
    private var inFlightDeferred: CompletableDeferred<Result<T>>? = null
    /**
     * Incremented per lead flight so a late callback from an older flight is ignored.
     */
    private var activeFlightId: Int = 0

    private val completionScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @VisibleForTesting
    internal fun applyCompletion(
        flightId: Int,
        deferred: CompletableDeferred<Result<T>>,
        result: Result<T>
    ): Boolean {
        // Only the currently active flight may update shared init state.
        if (flightId != activeFlightId) return false
        // Guards against a stale deferred whose flight id happens to still match.
        if (inFlightDeferred !== deferred) return false
        // A second onComplete call from start is dropped here, so only the first result counts.
        if (deferred.isCompleted) return false

        if (result is Result.Success) {
            cachedValue = result.value
        }
        // Clearing the deferred after a failure lets the next caller lead a retry.
        inFlightDeferred = null
        return true
    }

    private fun complete(
        flightId: Int,
        deferred: CompletableDeferred<Result<T>>,
        result: Result<T>
    ) {
        // If the mutex is free, complete straight away.
        if (mutex.tryLock()) {
            try {
                if (applyCompletion(flightId, deferred, result)) {
                    deferred.complete(result)
                }
            } finally {
                mutex.unlock()
            }
            return
        }

        // Otherwise complete from the background scope once the lock is free.
        completionScope.launch {
            mutex.withLock {
                if (applyCompletion(flightId, deferred, result)) {
                    deferred.complete(result)
                }
            }
        }
    }

    /**
     * Plans what to do for an init request:
     * - Immediate: already ready, return cached result.
     * - Join: an init is in-flight, wait for the shared result.
     * - Lead: start a new init.
     */
    suspend fun planRun(resolveIfReady: (() -> T?)?): RunPlan {
        mutex.withLock {
            // A cached success wins over any flight and is returned without starting work.
            cachedValue?.let {
                return SingleFlightInitializerRunPlanImmediate(Result.Success(it))
            }

            inFlightDeferred?.let {
                return SingleFlightInitializerRunPlanJoin(it)
            }

            // Let the caller report a value that is already available.
            if (resolveIfReady != null) {
                // A non-null value from resolveIfReady is cached, so later calls skip it.
                resolveIfReady()?.let {
                    cachedValue = it
                    return SingleFlightInitializerRunPlanImmediate(Result.Success(it))
                }
            }

            val deferred = CompletableDeferred<Result<T>>()
            // Each lead gets a fresh id, e.g. the first lead gets 1 and a retry gets 2.
            val flightId = ++activeFlightId
            inFlightDeferred = deferred
            return SingleFlightInitializerRunPlanLead(deferred, flightId)
        }
    }

    /**
     * Run init once. `resolveIfReady` can provide a cached value.
     * `start` must call onComplete exactly once.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun run(
        resolveIfReady: (() -> T?)? = null,
        start: (onComplete: (Result<T>) -> Unit) -> Unit
    ): Result<T> {
        when (val plan = planRun(resolveIfReady)) {
            is SingleFlightInitializerRunPlanImmediate<*> -> return plan.result as Result<T>
            is SingleFlightInitializerRunPlanJoin<*> -> return plan.deferred.await() as Result<T>
            is SingleFlightInitializerRunPlanLead<*> -> {
                // A throw from start completes the flight, so waiters cannot hang.
                try {
                    start { result ->
                        complete(plan.flightId, plan.deferred as CompletableDeferred<Result<T>>, result)
                    }
                } catch (t: Throwable) {
                    // A throw after onComplete was already applied is ignored, since the deferred
                    // is completed.
                    complete(plan.flightId, plan.deferred as CompletableDeferred<Result<T>>, Result.Failure(t))
                }
                // The leader waits like any joiner, so it returns the same result they get.
                return (plan.deferred as CompletableDeferred<Result<T>>).await()
            }
            else -> throw NoWhenBranchMatchedException()
        }
    }

}
