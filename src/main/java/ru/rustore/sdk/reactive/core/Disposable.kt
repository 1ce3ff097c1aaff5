package ru.rustore.sdk.reactive.core

/**
 * Ссылка на подписку, которую можно использовать для прекращения получения данных.
 */
interface Disposable {
    fun isDisposed(): Boolean

    fun dispose()
}

/**
 * Обработчик ошибки по умолчанию: ошибка, которую никто не ждёт, отбрасывается.
 */
val errorStub: (Throwable) -> Unit = {}

/**
 * Holds the current upstream subscription; one that arrives after dispose() is disposed at once.
 */
internal class SerialDisposable : Disposable {
    @Volatile
    private var disposed = false
    private var current: Disposable? = null

    /**
     * Replacing does not dispose the previous subscription.
     */
    fun replace(next: Disposable) {
        synchronized(this) {
            if (!disposed) {
                current = next
                return
            }
        }
        // Disposed outside the lock, once this holder is already disposed.
        next.dispose()
    }

    override fun isDisposed(): Boolean = disposed

    override fun dispose() {
        val last = synchronized(this) {
            // Safe to repeat: a second call finds current null.
            disposed = true
            current.also { current = null }
        }
        last?.dispose()
    }
}
