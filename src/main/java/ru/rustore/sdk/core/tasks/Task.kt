package ru.rustore.sdk.core.tasks

/**
 * Результат асинхронной операции: успех со значением или ошибка. Завершается один раз.
 */
class Task<T> private constructor() {
    private val listeners = mutableListOf<(Throwable?) -> Unit>()
    private var completed = false
    private var error: Throwable? = null

    /** The listener gets null on success or the error; it runs at once if the task has ended. */
    fun addOnCompletionListener(listener: (Throwable?) -> Unit): Task<T> {
        // The completed check and the registration happen under one lock, so a listener is either
        // queued or called here, never lost.
        val now = synchronized(this) {
            if (!completed) listeners += listener
            completed
        }
        // Runs on the caller's thread, outside the lock.
        if (now) listener(error)
        return this
    }

    private fun complete(failure: Throwable?) {
        val toCall = synchronized(this) {
            // Every result after the first is ignored.
            if (completed) return
            completed = true
            error = failure
            // Copied and cleared under the lock, then called outside it, so a listener can add
            // further listeners without deadlocking.
            listeners.toList().also { listeners.clear() }
        }
        toCall.forEach { it(failure) }
    }

    /** The only way to end a [Task]: the first result given wins. */
    class ResultProvider<T> internal constructor(private val task: Task<T>) {
        fun setTaskSuccessResult(result: T) = task.complete(null)

        fun setTaskErrorResult(error: Throwable) = task.complete(error)
    }

    companion object {
        fun <T> create(): Pair<Task<T>, ResultProvider<T>> = Task<T>().let { it to ResultProvider(it) }
    }
}
