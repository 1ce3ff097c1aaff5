package ru.rustore.sdk.reactive.core

import android.os.Handler
import android.os.Looper

/**
 * Выполняет задачи на своём потоке или пуле потоков.
 */
fun interface Dispatcher {
    fun execute(block: () -> Unit)
}

object Dispatchers {
    /** Пул потоков для работы с сетью и диском ([ThreadPoolFactory]). */
    val io: Dispatcher by lazy {
        // The pool is created on first use.
        val executor = ThreadPoolFactory()
        Dispatcher { block -> executor.execute(block) }
    }

    /** Главный поток приложения. */
    val main: Dispatcher by lazy {
        val handler = Handler(Looper.getMainLooper())
        // post always queues, so the block runs later even when called on the main thread.
        Dispatcher { block -> handler.post(block) }
    }
}
