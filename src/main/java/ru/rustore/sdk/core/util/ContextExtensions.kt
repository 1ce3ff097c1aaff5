package ru.rustore.sdk.core.util

import android.content.Context
import android.content.ServiceConnection

/**
 * Отвязывает сервис; отсутствие соединения или уже отвязанный сервис не считается ошибкой.
 */
fun Context.unbindServiceSafely(connection: ServiceConnection?) {
    // unbindService throws when the connection is not bound; runCatching swallows that.
    if (connection != null) runCatching { unbindService(connection) }
}
