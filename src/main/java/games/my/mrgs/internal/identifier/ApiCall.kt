package games.my.mrgs.internal.identifier

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One bind, send and reply round trip with a single service. Replies are handled on the main
 * looper, because this Handler owns the Messenger given as replyTo.
 */
internal class ApiCall(
    private val client: MRGSOpenUdidClient,
    private val service: Intent,
    private val message: Message
) : Handler(Looper.getMainLooper()), ServiceConnection {
    private val sender = Messenger(this)
    private val isConnected = AtomicBoolean(false)

    private var callback: ApiCallback? = null

    fun enqueue(callback: ApiCallback) {
        this.callback = callback

        try {
            // A service that cannot be bound answers false without throwing.
            if (!client.application.bindService(service, this, Context.BIND_AUTO_CREATE)) {
                callback.onFailure(this, IllegalStateException("Couldn't bind to ${service.component}"))
            }
        } catch (ex: Exception) {
            callback.onFailure(this, ex)
            disconnect()
        }
    }

    override fun onServiceConnected(componentName: ComponentName, binder: IBinder) {
        isConnected.set(true)
        // The service answers only through replyTo, so it has to be set before the send.
        message.replyTo = sender

        val messenger = Messenger(binder)

        try {
            messenger.send(message)
        } catch (ex: RemoteException) {
            callback?.onFailure(this, ex)
            disconnect()
        }
    }

    override fun onServiceDisconnected(componentName: ComponentName) {
        callback?.onFailure(this, RemoteException("Service disconnected: $componentName"))
        disconnect()
    }

    override fun onBindingDied(name: ComponentName) {
        callback?.onFailure(this, RemoteException("Binding died: $name"))
        disconnect()
    }

    override fun onNullBinding(name: ComponentName) {
        // A null binding still holds the binding, so the flag is set for disconnect to release it.
        isConnected.set(true)
        callback?.onFailure(this, RemoteException("Null binding: $name"))
        disconnect()
    }

    /**
     * Whatever reply arrives is passed on as success. The binding is released even if the callback
     * throws.
     */
    override fun handleMessage(response: Message) {
        try {
            callback?.onSuccess(this, response)
        } finally {
            disconnect()
        }
    }

    private fun disconnect() {
        // Every report ends here, so dropping the callback lets a call report at most once.
        callback = null
        // getAndSet unbinds at most once, and only after onServiceConnected or onNullBinding has
        // set the flag. Before that point, disconnect does nothing else.
        if (isConnected.getAndSet(false)) {
            client.application.unbindService(this)
        }
    }
}
