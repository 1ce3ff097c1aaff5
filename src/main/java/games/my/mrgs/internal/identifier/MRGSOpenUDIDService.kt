/*
 * A bound service that answers Messenger requests from other apps on the main thread. A request
 * with code 1 gets a reply with the same code and a "udid" string from OpenUDIDStorage in its data
 * bundle. Any other code gets an empty reply with the same code. Replies go to the request's
 * replyTo messenger, and a failed send is dropped.
 */
package games.my.mrgs.internal.identifier

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException

class MRGSOpenUDIDService : Service() {
    private val messenger = Messenger(IncomingHandler(this))

    override fun onBind(intent: Intent): IBinder {
        return messenger.binder
    }

    private fun handleOpenUdidRequest(msg: Message) {
        try {
            val openUDID = OpenUDIDStorage().openUDID

            val message = Message.obtain(null, msg.what)
            val bundle = Bundle()

            bundle.putString("udid", openUDID)
            message.data = bundle

            msg.replyTo?.send(message)
        } catch (e: RemoteException) {
        }
    }

    /**
     * Because even unknown codes get a reply, the caller's handler still receives a message and
     * its call can end.
     */
    private fun handeUnknownRequest(msg: Message) {
        try {
            val message = Message.obtain(null, msg.what)
            msg.replyTo?.send(message)
        } catch (e: RemoteException) {
        }
    }

    class IncomingHandler(private val service: MRGSOpenUDIDService) :
        Handler(Looper.getMainLooper()) {

        override fun handleMessage(msg: Message) {
            // 1 is the OpenUDID request code
            when (msg.what) {
                1 -> service.handleOpenUdidRequest(msg)
                else -> service.handeUnknownRequest(msg)
            }
        }
    }
}
