/*
 * A small lazy single-value stream. Single.from runs a function per subscription; SingleStep-based
 * operators map, chain or remap errors; subscribe ends a chain with callbacks and returns a
 * Disposable. Each stage hands its downstream a SerialDisposable before subscribing upstream, then
 * stores the upstream's Disposable in it. Disposing the final handle therefore reaches whichever
 * upstream is current. Callbacks check isDisposed before delivering, so a disposed chain drops
 * later results.
 */
package ru.rustore.sdk.reactive.single

import ru.rustore.sdk.reactive.core.Dispatcher
import ru.rustore.sdk.reactive.core.Disposable
import ru.rustore.sdk.reactive.core.SerialDisposable
import ru.rustore.sdk.reactive.core.errorStub

/**
 * Источник, который выдаёт одно значение или ошибку. Ничего не выполняется до подписки.
 */
abstract class Single<T : Any> {

    abstract fun subscribe(downstream: SingleObserver<in T>)

    companion object {
        /** Значение вычисляется при каждой подписке; исключение становится ошибкой. */
        fun <T : Any> from(callable: () -> T): Single<T> = object : Single<T>() {
            override fun subscribe(downstream: SingleObserver<in T>) {
                val disposable = SerialDisposable()
                // onSubscribe comes before callable runs, so the downstream may dispose meanwhile.
                // The callable still runs, but a disposed subscription gets neither its result nor
                // its error.
                downstream.onSubscribe(disposable)
                val result = try {
                    callable()
                } catch (e: Throwable) {
                    // The return keeps onSuccess from also running after an error.
                    if (!disposable.isDisposed()) downstream.onError(e)
                    return
                }
                if (!disposable.isDisposed()) downstream.onSuccess(result)
            }
        }
    }
}

interface SingleObserver<T> {
    fun onSubscribe(d: Disposable)

    fun onError(e: Throwable)

    fun onSuccess(item: T)
}

interface SingleEmitter<T> {
    fun success(value: T)
}

/**
 * One step of a chain: [success] hands the upstream value on to the downstream, [error] maps an
 * upstream error. Disposing the downstream's Disposable disposes whichever upstream is current.
 */
private class SingleStep<T : Any, R : Any>(
    private val upstream: Single<T>,
    private val error: (Throwable) -> Throwable = { it },
    private val success: (T, SingleObserver<in R>, SerialDisposable) -> Unit,
) : Single<R>() {
    override fun subscribe(downstream: SingleObserver<in R>) {
        val disposable = SerialDisposable()
        // The downstream holds this disposable before the upstream subscribes, so it can dispose
        // during the upstream's work. The upstream's later replace call then disposes it at once.
        downstream.onSubscribe(disposable)
        upstream.subscribe(object : SingleObserver<T> {
            override fun onSubscribe(d: Disposable) = disposable.replace(d)

            override fun onError(e: Throwable) {
                if (!disposable.isDisposed()) downstream.onError(error(e))
            }

            override fun onSuccess(item: T) {
                if (disposable.isDisposed()) return
                // A throw from the step's function or an inner subscribe becomes an error
                // downstream instead of escaping into the upstream's thread.
                try {
                    success(item, downstream, disposable)
                } catch (e: Throwable) {
                    downstream.onError(e)
                }
            }
        })
    }
}

fun <T : Any, R : Any> Single<T>.flatMap(mapper: (T) -> Single<R>): Single<R> =
    SingleStep(this) { item, downstream, disposable ->
        mapper(item).subscribe(object : SingleObserver<R> {
            // The inner Single's Disposable replaces the outer upstream's in the same
            // SerialDisposable, so dispose now reaches the inner one.
            override fun onSubscribe(d: Disposable) = disposable.replace(d)

            override fun onError(e: Throwable) {
                if (!disposable.isDisposed()) downstream.onError(e)
            }

            override fun onSuccess(item: R) {
                if (!disposable.isDisposed()) downstream.onSuccess(item)
            }
        })
    }

/**
 * The mapper's result goes on as a success. If the mapper throws, SingleStep's catch sends the
 * throw downstream as an error.
 */
fun <T : Any, R : Any> Single<T>.map(mapper: (T) -> R): Single<R> =
    SingleStep(this) { item, downstream, _ -> downstream.onSuccess(mapper(item)) }

/**
 * action runs before the value passes on. If it throws, the downstream gets that error instead of
 * the value.
 */
fun <T : Any> Single<T>.doOnSuccess(action: (T) -> Unit): Single<T> =
    SingleStep(this) { item, downstream, _ ->
        action(item)
        downstream.onSuccess(item)
    }

/**
 * The mapper is passed as SingleStep's error function, so only errors arriving from upstream are
 * remapped; values pass through untouched.
 */
fun <T : Any> Single<T>.mapError(mapper: (Throwable) -> Throwable): Single<T> =
    SingleStep(this, mapper) { item, downstream, _ -> downstream.onSuccess(item) }

/** Подписка на источник выполняется в [dispatcher]. */
fun <T : Any> Single<T>.subscribeOn(dispatcher: Dispatcher): Single<T> = object : Single<T>() {
    override fun subscribe(downstream: SingleObserver<in T>) {
        // Only the subscription moves to the dispatcher; results arrive on whatever thread the
        // upstream uses. The downstream's onSubscribe also runs there, so this call returns before
        // any upstream Disposable exists.
        dispatcher.execute { this@subscribeOn.subscribe(downstream) }
    }
}

/** События доставляются в [dispatcher] ([SingleObserveOn]). */
fun <T : Any> Single<T>.observeOn(dispatcher: Dispatcher): Single<T> = SingleObserveOn(this, dispatcher)

/**
 * Попросить данный [Single] вернуть значение; возвращает ссылку на подписку.
 */
fun <T : Any> Single<T>.subscribe(
    onError: (Throwable) -> Unit = errorStub,
    onSuccess: (T) -> Unit,
): Disposable {
    val disposable = SerialDisposable()
    subscribe(object : SingleObserver<T> {
        override fun onSubscribe(d: Disposable) = disposable.replace(d)

        // With the default errorStub, an error is dropped silently.
        override fun onError(e: Throwable) {
            if (!disposable.isDisposed()) onError.invoke(e)
        }

        override fun onSuccess(item: T) {
            if (!disposable.isDisposed()) onSuccess.invoke(item)
        }
    })
    // The handle is returned even if the upstream has not called onSubscribe yet, as with
    // subscribeOn. Disposing it early still works, because the later replace disposes that
    // upstream at once.
    return disposable
}
