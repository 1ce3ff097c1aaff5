/*
 * An InvocationHandler that ignores every call and returns Unit, whatever the method or arguments.
 */
package games.my.mrgs.internal.store.google

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

class PurchasesUpdatedListenerProxy: InvocationHandler {
override fun invoke(proxy: Any?, method: Method?, args: Array<out Any>?): Any? {
        return Unit
    }

    companion object
}
