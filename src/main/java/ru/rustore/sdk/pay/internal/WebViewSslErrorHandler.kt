/*
 * Decides, for a WebView TLS error, whether to let the page load or to cancel it. The decision
 * relies on the shared validator's parsed intermediates, factory and trust anchors. A cancelled
 * load is reported through the error logger first.
 */
package ru.rustore.sdk.pay.internal

import android.net.http.SslCertificate
import android.net.http.SslError
import android.webkit.SslErrorHandler
import java.io.ByteArrayInputStream
import java.net.URL
import java.security.GeneralSecurityException
import java.security.cert.CertPathValidator
import java.security.cert.PKIXParameters

internal class WebViewSslErrorHandler(
    private val chainValidator: CertificateChainValidator,
    private val logger: ErrorLogger,
) {

    /**
     * Проверка результатов валидации серверной цепочки сертификатов.
     * Загрузка продолжается, только если единственная ошибка — недоверенный сертификат
     * и из конечного сертификата и любого из промежуточных сертификатов можно построить
     * валидную цепочку. Иначе ошибка отправляется в лог, а загрузка отменяется.
     */
    fun onReceivedSslError(handler: SslErrorHandler, error: SslError?) {
        // Starts false, so every path that does not explicitly succeed ends in cancel.
        var bypass = false
        // A null error, or any date, host or generic flag alongside the untrusted flag, skips
        // validation entirely.
        if (error != null &&
            error.hasError(SslError.SSL_UNTRUSTED) &&
            !error.hasError(SslError.SSL_EXPIRED) &&
            !error.hasError(SslError.SSL_IDMISMATCH) &&
            !error.hasError(SslError.SSL_NOTYETVALID) &&
            !error.hasError(SslError.SSL_DATE_INVALID) &&
            !error.hasError(SslError.SSL_INVALID)
        ) {
            // The bundle produced by saveState carries the certificate's encoded bytes under this
            // key. A missing entry yields null.
            val certificate = SslCertificate.saveState(error.certificate)
                .getByteArray("x509-certificate")

            if (certificate != null) {
                try {
                    val endEntity = chainValidator.parseCertificate(ByteArrayInputStream(certificate))
                    val intermediates = chainValidator.intermediates
                    // An empty intermediate list cancels the load. Otherwise the first
                    // intermediate that forms a valid two-certificate chain sets bypass to true,
                    // and any stops there.
                    bypass = !intermediates.isEmpty() && intermediates.any {
                        try {
                            // The path runs from the end entity to the candidate intermediate, and
                            // it is validated against the validator's trust anchors.
                            val path = chainValidator.certificateFactory.generateCertPath(listOf(endEntity, it))
                            val parameters = PKIXParameters(chainValidator.trustAnchors)
                            // Revocation checks are off, so validation uses only the certificates
                            // and anchors given and does no online lookup.
                            parameters.isRevocationEnabled = false
                            CertPathValidator.getInstance("PKIX").validate(path, parameters)
                            true
                        } catch (e: GeneralSecurityException) {
                            false
                        }
                    }

                } catch (e: GeneralSecurityException) {
                    // сертификат не разобран: bypass остаётся false
                }
            }
        }

        if (bypass) {
            handler.proceed()
        } else {
            // The message contains the primary error code and the host. It shows null if the error
            // is absent or its URL cannot be parsed.
            val e = IllegalStateException(
                "WebView ssl error cancelled: primaryError=${error?.primaryError}, host=${
                    error?.url
                        ?.runCatching { URL(this).host }
                        ?.getOrNull()
                }"
            )
            // The report is made before cancel, so every rejected load is logged.
            logger.tracer.report(e)
            handler.cancel()
        }
    }
}
