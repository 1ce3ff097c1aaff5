package ru.rustore.sdk.reactive.single

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import ru.rustore.sdk.reactive.core.Dispatcher
import ru.rustore.sdk.reactive.core.Disposable

/**
 * Доставляет события [Single] в определённом [dispatcher]
 *
 * @property upstream данный [Single]
 * @property dispatcher объект, в котором доставляются события [Single]
 */
internal class SingleObserveOn<T : Any>(
    private val upstream: Single<T>,
    val dispatcher: Dispatcher,
) : Single<T>() {

    override fun subscribe(downstream: SingleObserver<in T>) {
        upstream.subscribe(object : SingleObserver<T>, Disposable {
            val disposed = AtomicBoolean()
            private val upstreamDisposable: AtomicReference<Disposable?> =
                AtomicReference(null)

            override fun onSubscribe(d: Disposable) {
                // Only the first upstream Disposable is kept; later onSubscribe calls leave the
                // stored one unchanged.
                upstreamDisposable.compareAndSet(null, d)

                // Covers dispose() running before onSubscribe: the stored Disposable is released
                // at once instead of leaking.
                if (isDisposed()) {
                    upstreamDisposable.getAndSet(null)?.dispose()
                }
                // onSubscribe is forwarded at once, so it comes before any event the dispatcher
                // delivers; after a dispose it is skipped.
                if (!isDisposed()) {
                    downstream.onSubscribe(this)
                }
            }

            override fun onError(e: Throwable) {
                // The disposed flag is read on the dispatcher thread, so a dispose that happens
                // after scheduling still suppresses delivery.
                dispatcher.execute {
                    if (!isDisposed()) {
                        downstream.onError(e)
                    }
                }
            }

            override fun onSuccess(item: T) {
                dispatcher.execute {
                    if (!isDisposed()) {
                        downstream.onSuccess(item)
                    }
                }
            }

            override fun isDisposed(): Boolean = disposed.get()

            override fun dispose() {
                // compareAndSet makes only the first call release upstream; getAndSet(null)
                // ensures it is disposed at most once even alongside onSubscribe.
                if (disposed.compareAndSet(false, true)) {
                    upstreamDisposable.getAndSet(null)
                        ?.dispose()
                }
            }
        })
    }
}
