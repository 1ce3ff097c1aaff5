package ru.rustore.sdk.reactive.observable

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import ru.rustore.sdk.reactive.core.Disposable

/**
 * Источник, который выдаёт значения, пока на него подписаны.
 */
abstract class Observable<T : Any> {
    abstract fun subscribe(observer: ObservableObserver<in T>)
}

interface ObservableObserver<T> {
    fun onSubscribe(d: Disposable)

    fun onNext(item: T)

    fun onError(e: Throwable)

    fun onComplete()
}

/**
 * The observer of [subscribe]: it hands each event to the given functions until it is disposed or
 * the source ends, and disposing it ends the upstream subscription.
 */
class ObservableSubscribeObserver<T>(
    private val onError: (Throwable) -> Unit,
    private val onComplete: () -> Unit,
    private val onNext: (T) -> Unit,
) : ObservableObserver<T>, Disposable {
    private val disposed = AtomicBoolean()
    private val upstream = AtomicReference<Disposable?>(null)

    override fun onSubscribe(d: Disposable) {
        // Only the first upstream is kept.
        upstream.compareAndSet(null, d)
        // Covers a dispose that came before onSubscribe: the upstream just received is disposed at
        // once.
        if (isDisposed()) upstream.getAndSet(null)?.dispose()
    }

    override fun onNext(item: T) {
        // onNext does not end the subscription; items keep arriving until dispose or a terminal
        // event.
        if (!isDisposed()) onNext.invoke(item)
    }

    override fun onError(e: Throwable) {
        // Terminal events set disposed, so only the first of onError and onComplete runs, and
        // later items are dropped.
        if (disposed.compareAndSet(false, true)) onError.invoke(e)
    }

    override fun onComplete() {
        if (disposed.compareAndSet(false, true)) onComplete.invoke()
    }

    override fun isDisposed(): Boolean = disposed.get()

    override fun dispose() {
        // Only the first dispose reaches the upstream.
        if (disposed.compareAndSet(false, true)) upstream.getAndSet(null)?.dispose()
    }
}
