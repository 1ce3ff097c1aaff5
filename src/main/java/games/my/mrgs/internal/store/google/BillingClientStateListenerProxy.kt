/*
 * Adapts the library's connection-setup callback, received through a dynamic proxy, into a Kotlin
 * function that takes a BillingResult.
 */
package games.my.mrgs.internal.store.google

import games.my.mrgs.MRGSLog
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

class BillingClientStateListenerProxy(private val listener: (BillingResult) -> Unit) : InvocationHandler {
    /**
     * Every proxied method call returns Unit. Calls other than onBillingSetupFinished are ignored,
     * and any exception from converting the result or from the listener is logged, not rethrown.
     */
    override fun invoke(proxy: Any?, method: Method?, args: Array<out Any>?): Any {
        if (method?.name == "onBillingSetupFinished" && !args.isNullOrEmpty()) {
            try {
                listener(BillingResult(args[0]))
            } catch (e: Exception) {
                MRGSLog.error("Couldn't handle BillingClientStateListenerProxy result", e)
            }
        }

        return Unit
    }

    companion object
}
