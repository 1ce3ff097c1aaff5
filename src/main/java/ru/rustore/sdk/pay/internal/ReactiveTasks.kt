/*
 * Bridges reactive Single and Observable sources to Task: each subscribes at once, routes a result
 * or error into the task's provider, and disposes the subscription when the task completes.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.reactive.core.Disposable
import ru.rustore.sdk.reactive.observable.Observable
import ru.rustore.sdk.reactive.observable.subscribe
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.subscribe

internal fun <T : Any> Single<T>.toTask(): Task<T> {
    val (task, provider) = Task.create<T>()

    val disposable = subscribe(
        onError = provider::setTaskErrorResult,
        onSuccess = provider::setTaskSuccessResult,
    )

    // Disposing on completion stops the source once the task has a result or error.
    task.addOnCompletionListener { disposeSingle(disposable, it) }

    return task
}

internal fun <T : Any> Observable<T>.toTask(): Task<T> {
    val (task, provider) = Task.create<T>()

    // A stream that completes without emitting fails the task with IllegalStateException; only
    // onNext supplies a success value.
    val disposable = subscribe(
        onError = provider::setTaskErrorResult,
        onComplete = {
            provider.setTaskErrorResult(
                IllegalStateException("onComplete() called before value was received")
            )
        },
        onNext = provider::setTaskSuccessResult,
    )

    task.addOnCompletionListener { disposeObservable(disposable, it) }

    return task
}

private fun disposeObservable(disposable: Disposable, taskError: Throwable?) {
    disposable.dispose()
}

private fun disposeSingle(disposable: Disposable, taskError: Throwable?) {
    disposable.dispose()
}
