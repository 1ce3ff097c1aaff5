/*
 * Builds one handler from a certificate chain validator that reads raw resources and from an error
 * logger. It then hands the handler SSL errors made from PEM test resources and records whether it
 * calls proceed or cancel.
 */
package ru.rustore.sdk.pay.internal;

import static org.junit.Assert.assertEquals;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewSslErrorHandlerTest {

    private final WebViewSslErrorHandler sslErrorHandler = new WebViewSslErrorHandler(
            new CertificateChainValidator(new RawResourceReader(RuntimeEnvironment.getApplication())),
            new ErrorLogger(new ErrorLogger.Tracer()));

    @Test
    public void proceedsForAnUntrustedServerWhoseChainEndsAtTheBundledRoot() throws Exception {
        // server.pem is expected to chain to the root bundled as a raw resource, so an
        // SSL_UNTRUSTED error alone is let through.
        assertEquals("proceed", decide(error(SslError.SSL_UNTRUSTED, "server.pem")));
    }

    @Test
    public void cancelsForAnIssuerOutsideTheBundledCertificates() throws Exception {
        assertEquals("cancel", decide(error(SslError.SSL_UNTRUSTED, "server-self-signed.pem")));
    }

    @Test
    public void cancelsWhenAnotherErrorComesWithUntrustedOrNoErrorIsGiven() throws Exception {
        SslError error = error(SslError.SSL_UNTRUSTED, "server.pem");
        // A second error on the same SslError must lead to cancel even when the chain check
        // passes.
        error.addError(SslError.SSL_IDMISMATCH);
        assertEquals("cancel", decide(error));
        // A null error cancels as well.
        assertEquals("cancel", decide(null));
    }

    private String decide(SslError error) {
        // An array, so that the anonymous handler can write to it; "none" stays if the handler
        // calls neither method.
        String[] outcome = {"none"};
        sslErrorHandler.onReceivedSslError(new SslErrorHandler() {
            @Override
            public void proceed() {
                outcome[0] = "proceed";
            }

            @Override
            public void cancel() {
                outcome[0] = "cancel";
            }
        }, error);
        return outcome[0];
    }

    private static SslError error(int code, String certificate) throws Exception {
        try (InputStream in = WebViewSslErrorHandlerTest.class.getResourceAsStream(certificate)) {
            // The PEM file is parsed as X.509 and wrapped in an SslCertificate, the form WebView
            // hands to its error callback.
            X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            return new SslError(code, new SslCertificate(x509), "https://pay.security.test/form");
        }
    }
}
