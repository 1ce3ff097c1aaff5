package ru.rustore.sdk.reactive.subject

import java.util.concurrent.CopyOnWriteArrayList
import ru.rustore.sdk.reactive.core.Disposable
import ru.rustore.sdk.reactive.observable.Observable
import ru.rustore.sdk.reactive.observable.ObservableObserver

/**
 * Состояние, на изменения которого можно подписаться.
 */
interface Subject<T : Any> {
    fun observe(): Observable<T>
}

/**
 * Holds the current value; a new observer gets it at once, then every later value.
 */
class MutableStateSubject<T : Any>(initial: T) : Subject<T> {
    private val observers = CopyOnWriteArrayList<ObservableObserver<in T>>()

    @Volatile
    var value: T = initial
        set(value) {
            field = value
            // CopyOnWriteArrayList iterates a snapshot, so an observer that disposes inside onNext
            // does not disturb this loop. Every value is pushed on the setter's thread.
            observers.forEach { it.onNext(value) }
        }

    override fun observe(): Observable<T> = object : Observable<T>() {
        override fun subscribe(observer: ObservableObserver<in T>) {
            observers += observer
            observer.onSubscribe(object : Disposable {
                override fun isDisposed(): Boolean = observer !in observers

                override fun dispose() {
                    observers -= observer
                }
            })
            // The observer may dispose from inside onSubscribe. The current value is sent only
            // while it is still registered.
            if (observer in observers) observer.onNext(value)
        }
    }
}

/** Только чтение: изменять состояние может лишь владелец [MutableStateSubject]. */
fun <T : Any> MutableStateSubject<T>.asSubject(): Subject<T> = object : Subject<T> {
    override fun observe(): Observable<T> = this@asSubject.observe()
}
