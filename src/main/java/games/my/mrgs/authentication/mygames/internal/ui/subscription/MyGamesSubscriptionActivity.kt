/*
 * Opens a web page in a WebView and reports two page actions back to whoever started it. start()
 * puts the URL and, if an event listener is given, a CallbackReceiver into one bundle under
 * "my.games.auth.data", and onCreate reads both back. Page script calls the "MRGS" bridge, whose
 * methods hop to the UI thread and call onContinuePressed or dismiss. Those send result code 100
 * or 101 through the receiver, and CallbackReceiver turns the codes back into OnSubscriptionEvent
 * calls on the main looper. The toolbar's up button also goes through dismiss.
 */
package games.my.mrgs.authentication.mygames.internal.ui.subscription

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.util.Log
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.annotation.MainThread
import androidx.annotation.RestrictTo
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.BundleCompat
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.authentication.R
import games.my.mrgs.authentication.internal.utils.LogcatWebChromeClient
import games.my.mrgs.internal.utils.SystemBarStyle
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.internal.utils.enableEdgeToEdge
import games.my.mrgs.internal.utils.getDefaultDarkScrim

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class MyGamesSubscriptionActivity :
    AppCompatActivity(R.layout.mrgs_activty_my_games_subscription) {

    private lateinit var webView: WebView
    /**
     * Stays null when start() was given no event, so every send below becomes a no-op.
     */
    private var receiver: ResultReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(scrim = getDefaultDarkScrim()),
        )

        super.onCreate(savedInstanceState)

        // This early exit calls finish() directly rather than dismiss(), and no receiver has been
        // read yet, so the caller gets no 101 for it.
        if (!MRGService.getInstance().isInitialized()) {
            Log.d("MRGService", "MRGSMyGamesSubscriptionActivity closed, cause: MRGService is not initialized")
            finish()
            return
        }

        // The key and the "url" and "receiver" keys must match the ones start() writes.
        val intentData = intent.getBundleExtra("my.games.auth.data")
        val url = intentData?.getString("url")
        // isNullOrEmpty also covers a missing bundle, so the intentData!! below cannot fail once
        // this check passes.
        if (url.isNullOrEmpty()) {
            MRGSLog.error("MRGSMyGamesSubscriptionActivity couldn't start Activity, cause: url cannot be null or empty")
            finish()
            return
        }

        // Yields null when start() put no receiver into the bundle.
        receiver = BundleCompat.getParcelable(
            intentData!!,
            "receiver",
            ResultReceiver::class.java
        )

        // Must be assigned before setUpWebView, which reads the lateinit webView.
        webView = findViewById(R.id.web_view)
        setUpToolbar()
        setUpWebView()
        webView.loadUrl(url)
    }

    private fun setUpToolbar() {
        title = ""
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
    }

    private fun setUpWebView() {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.acceptCookie()
        // Third-party cookie acceptance is set per WebView, which is why this needs the view found
        // above.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        with(webView) {
            isVerticalScrollBarEnabled = true
            isHorizontalScrollBarEnabled = false

            webChromeClient = LogcatWebChromeClient("MRGSMyGamesSubscriptionActivity")

            // Page script reaches this object as window.MRGS, and only its @JavascriptInterface
            // methods are callable from it.
            addJavascriptInterface(
                JSInterface(
                    onContinuePressed = ::onContinuePressed,
                    onClose = ::dismiss
                ),
                "MRGS"
            )

            with(settings) {
                javaScriptEnabled = true
                domStorageEnabled = true
            }
        }
    }

    /**
     * Routing the up arrow through dismiss gives the caller the same 101 as a page-side close.
     */
    override fun onSupportNavigateUp(): Boolean {
        dismiss()
        return true
    }

    @MainThread
    private fun onContinuePressed() {
        // Only reports the event and leaves the activity open.
        receiver?.send(100, null)
    }

    @MainThread
    private fun dismiss() {
        // The isFinishing guard sends at most one 101, even if closeWindow and the up button both
        // fire.
        if (!isFinishing) {
            receiver?.send(101, null)
            finish()
        }
    }

    private class JSInterface(
        private val onContinuePressed: () -> Unit,
        private val onClose: () -> Unit
    ) {

        /**
         * WebView calls bridge methods on a background thread, so each one posts its work to the
         * UI thread before touching the activity.
         */
        @JavascriptInterface
        fun onContinuePressed() {
            ThreadUtils.runOnUiThread {
                MRGSLog.d("MRGSMyGamesAuth [JS] onContinuePressed")
                onContinuePressed.invoke()
            }
        }

        @JavascriptInterface
        fun closeWindow() {
            ThreadUtils.runOnUiThread {
                MRGSLog.d("MRGSMyGamesAuth [JS] closeWindow")
                onClose.invoke()
            }
        }
    }

    /**
     * The main-looper Handler makes onReceiveResult run on the main thread, and codes 100 and 101
     * must match the values sent above.
     */
    private class CallbackReceiver(private val callback: OnSubscriptionEvent) :
        ResultReceiver(Handler(Looper.getMainLooper())) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            when (resultCode) {
                100 -> callback.onContinuePressed()
                101 -> callback.onClosed()
                else -> MRGSLog.error("MRGSMyGamesAuth unknown result code: $resultCode")
            }
        }
    }

    internal interface OnSubscriptionEvent {
        fun onClosed()
        fun onContinuePressed()
    }

    companion object {
        @JvmStatic
        fun start(
            context: Context,
            url: String,
            event: OnSubscriptionEvent?,
        ) {
            val arguments = Bundle()
            arguments.putString("url", url)
            // Without an event no receiver is stored, and the activity then reports nothing.
            if (event != null) {
                arguments.putParcelable(
                    "receiver",
                    CallbackReceiver(event)
                )
            }

            val intent = Intent(context, MyGamesSubscriptionActivity::class.java).apply {
                putExtra("my.games.auth.data", arguments)
            }

            context.startActivity(intent)
        }
    }
}
