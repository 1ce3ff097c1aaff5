/*
 * Checks which WebView requests the interceptor answers itself: the host page, the bridge script
 * and the creative file it was built with, each picked by the URL's file name. Anything else, and
 * the creative when its file is missing, gets null, so the WebView loads it as usual.
 */
package sg.bigo.ads.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VpaidWebResourceInterceptorTest {

    private static String read(WebResourceResponse response) throws Exception {
        // Reads the whole body as UTF-8; try-with-resources closes the stream.
        try (InputStream in = response.getData()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void servesTheHostPageBridgeAndCreativeLocally() throws Exception {
        File creative = File.createTempFile("creative", ".js");
        Files.writeString(creative.toPath(), "var creative = 1;");
        // An empty anonymous subclass is enough to construct it; the path names the file served
        // for the creative.
        VpaidWebResourceInterceptor client = new VpaidWebResourceInterceptor(creative.getPath()) { };
        WebView view = new WebView(RuntimeEnvironment.getApplication());

        WebResourceResponse page = client.shouldInterceptRequest(view, "https://ads.example/v/VPAID_IFRAME.html");
        assertEquals("text/html", page.getMimeType());
        assertTrue(read(page).contains("<script src=\"vpaid_creative.js\""));

        // Plain http and a query string still match by file name.
        WebResourceResponse bridge = client.shouldInterceptRequest(view, "http://ads.example/vpaid.js?x=1");
        assertEquals("text/javascript", bridge.getMimeType());
        assertTrue(read(bridge).contains("var VPAIDWrapper = function"));

        WebResourceResponse script = client.shouldInterceptRequest(view, "https://ads.example/v/vpaid_creative.js");
        assertEquals("text/javascript", script.getMimeType());
        // The creative is served as the file's exact contents.
        assertEquals("var creative = 1;", read(script));
    }

    @Test
    public void aMissingCreativeAndOtherUrlsAreNotAnswered() {
        VpaidWebResourceInterceptor client = new VpaidWebResourceInterceptor("/no/such/creative.js") { };
        WebView view = new WebView(RuntimeEnvironment.getApplication());
        // A missing creative file gives null rather than an empty response.
        assertNull(client.shouldInterceptRequest(view, "https://ads.example/vpaid_creative.js"));
        assertNull(client.shouldInterceptRequest(view, "https://ads.example/player.js"));
        // A file URL for vpaid.js is not answered, so the scheme matters as well as the name.
        assertNull(client.shouldInterceptRequest(view, "file:///android_asset/vpaid.js"));
    }
}
