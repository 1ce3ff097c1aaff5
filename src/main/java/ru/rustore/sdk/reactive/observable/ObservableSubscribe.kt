package ru.rustore.sdk.reactive.observable

import ru.rustore.sdk.reactive.core.Disposable
import ru.rustore.sdk.reactive.core.errorStub

/**
 * Попросить данный [Observable] возвращать события.
 *
 * @param onNext
 * функция, вызываемая с каждым значением из [Observable]
 * @param onError
 * функция, вызываемая в случае ошибки
 * @param onComplete
 * функция, вызываемая в случае завершения получения данных
 * @return ссылка на подписку, которую можно использовать для прекращения получения данных
 */
fun <T : Any> Observable<T>.subscribe(
    onError: (Throwable) -> Unit = errorStub,
    onComplete: () -> Unit = {},
    onNext: (T) -> Unit,
): Disposable {
    // The observer is also the Disposable handed back, so disposing it stops the same callbacks
    // passed here.
    val observer = ObservableSubscribeObserver<T>(onError, onComplete, onNext)

    // Subscription starts before the return, so onNext may already run before the caller gets the
    // Disposable.
    this.subscribe(observer)
    return observer
}
