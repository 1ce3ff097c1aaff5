package games.my.mrgs.authentication.internal.utils

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

/**
 * Writes a page's console messages to logcat under the given tag.
 */
internal class LogcatWebChromeClient(private val tag: String) : WebChromeClient() {

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        Log.d(tag, "Console ${consoleMessage.messageLevel()} - ${consoleMessage.message()}")
        // The base result leaves the message unhandled, so WebView's own console output still
        // happens.
        return super.onConsoleMessage(consoleMessage)
    }
}
