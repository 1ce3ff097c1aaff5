/*
 * Unbinds the connection currently held in the shared reference when invoked, so a connection set
 * after construction is still used.
 */
package ru.rustore.sdk.pay.internal

import android.content.Context
import android.content.ServiceConnection
import kotlin.jvm.internal.Ref
import ru.rustore.sdk.core.util.unbindServiceSafely

internal class UnbindServiceAction(
    val context: Context,
    val connection: Ref.ObjectRef<ServiceConnection?>,
) : () -> Unit {

    override fun invoke() {
        context.unbindServiceSafely(connection.element)
    }
}
