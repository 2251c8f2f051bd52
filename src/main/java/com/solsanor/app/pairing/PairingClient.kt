package com.solsanor.app.pairing

import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTPS client that POSTs the enrollment secret + public key to the server
 * provisioning endpoint and returns the resulting [PairResponse].
 *
 * The OkHttp client is configured with:
 * - A custom [X509TrustManager] ([PinnedCertificateTrustManager]) that checks
 *   the server certificate against the given SHA-256 pin.
 * - 10-second connect and read timeouts.
 */
class PairingClient(
    private val endpoint: String,
    private val enrollmentSecret: String,
    certPinSha256: String,
) {
    /**
     * Extra response keys are ignored, but a missing field still makes decoding throw.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val client: OkHttpClient

    init {
        val trustManager = PinnedCertificateTrustManager(certPinSha256)

        val sslContext = SSLContext.getInstance("TLS")
        // With no key managers, no client certificate is offered; a null random source selects the
        // default one.
        sslContext.init(null, arrayOf<TrustManager>(trustManager), null)

        // OkHttp needs the same trust manager that backs the socket factory.
        client = OkHttpClient.Builder()
            .sslSocketFactory(sslContext.socketFactory, trustManager)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Perform the pairing request.
     *
     * @param publicKey public key of the client.
     * @return [PairResponse] on success.
     * @throws PairingException on non-2xx HTTP status.
     */
    fun pair(publicKey: String): PairResponse {
        val bodyJson = json.encodeToString(PairRequest.serializer(),
            PairRequest(enrollmentSecret, publicKey))

        val request = Request.Builder()
            .url(endpoint)
            .post(bodyJson.toRequestBody("application/json".toMediaType()))
            .build()

        // The body is read before the status check so that a failed call can report the server's
        // reply, and use closes the response on both paths.
        client.newCall(request).execute().use { response ->
            val body = response.body.string()
            if (!response.isSuccessful) {
                throw PairingException("pairing failed: HTTP ${response.code}: $body")
            }
            return json.decodeFromString(PairResponse.serializer(), body)
        }
    }
}
