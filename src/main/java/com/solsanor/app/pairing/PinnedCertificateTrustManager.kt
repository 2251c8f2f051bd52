/*
 * Pins a TLS server to one SHA-256 hash of its leaf certificate's encoded public key, supplied in
 * Base64. The pin is decoded once at construction. Each server check then hashes the first
 * certificate in the chain and compares the result in constant time. Client checks always fail.
 */
package com.solsanor.app.pairing

import android.util.Base64

import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

internal class PinnedCertificateTrustManager(expectedPinBase64: String) : X509TrustManager {
    /**
     * A pin that is not valid Base64, or does not decode to exactly 32 bytes, surfaces as a
     * CertificateException during construction.
     */
    private val expectedPin = try {
        Base64.decode(expectedPinBase64, Base64.DEFAULT).also {
            require(it.size == 32) { "SHA-256 pin must contain 32 bytes" }
        }
    } catch (exception: IllegalArgumentException) {
        throw CertificateException("invalid certificate pin", exception)
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        val certificate = chain?.firstOrNull()
            ?: throw CertificateException("server certificate missing")
        certificate.checkValidity()
        val actualPin = MessageDigest.getInstance("SHA-256").digest(certificate.publicKey.encoded)
        if (!MessageDigest.isEqual(expectedPin, actualPin)) {
            throw CertificateException("server certificate pin mismatch")
        }
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        throw CertificateException("client certificates are not accepted")
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}
