/*
 * Adapts the library's billing-config callback, received through a dynamic proxy, into a Kotlin
 * function taking a BillingResult and an optional BillingConfig.
 */
package games.my.mrgs.internal.store.google

import games.my.mrgs.MRGSLog
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

class BillingConfigResponseListenerProxy(private val listener: (BillingResult, BillingConfig?) -> Unit) : InvocationHandler {
    override fun invoke(proxy: Any?, method: Method?, args: Array<out Any>?): Any {
        // Other method names and calls without arguments are ignored; every call returns Unit.
        if (method?.name == "onBillingConfigResponse" && !args.isNullOrEmpty()) {
            try {
                val result = BillingResult(args[0])
                // A missing or null second argument gives a null config. If either conversion
                // throws, the error is logged and the listener is not called.
                listener.invoke(result, args.getOrNull(1)?.let { BillingConfig(it) })
            } catch (e: Exception) {
                MRGSLog.error("Couldn't handle BillingConfigResponseListenerProxy result", e)
            }
        }

        return Unit
    }

    companion object
}
