package sg.bigo.ads.webclient;

import android.webkit.WebViewClient;

/**
 * The package's common parent of its WebView clients; it keeps WebViewClient's own handling.
 */
public class BaseWebViewClient extends WebViewClient {
}
