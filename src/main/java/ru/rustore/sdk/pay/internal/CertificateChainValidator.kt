package ru.rustore.sdk.pay.internal

import java.io.InputStream
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate

/**
 * The trust material of [WebViewSslErrorHandler]: the bundled root certificates are the trust
 * anchors, the bundled subordinate ones the intermediates a server's certificate may chain to.
 */
internal class CertificateChainValidator(reader: RawResourceReader) {
    /**
     * Must stay above trustAnchors and intermediates: properties initialise in order, and read()
     * uses this factory.
     */
    val certificateFactory: CertificateFactory = CertificateFactory.getInstance("X.509")

    /**
     * All resources are read in the constructor; a root that is not X.509 fails with
     * ClassCastException here.
     */
    val trustAnchors: Set<TrustAnchor> = RawResourceReader.ministryRootIds
        .map { TrustAnchor(read(reader, it) as X509Certificate, null) }
        .toSet()

    /**
     * Kept as plain certificates; they are not trust anchors.
     */
    val intermediates: List<Certificate> = RawResourceReader.ministrySubIds.map { read(reader, it) }

    fun parseCertificate(input: InputStream): Certificate = certificateFactory.generateCertificate(input)

    private fun read(reader: RawResourceReader, resId: Int) =
        parseCertificate(reader.readRawResource(resId).byteInputStream())
}
