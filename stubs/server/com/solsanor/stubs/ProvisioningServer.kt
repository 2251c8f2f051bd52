// Stand-in for the provisioning server, which can't be had here: it does the real work on this
// machine only. It checks the enrollment secret, takes the client's public key, hands out a client
// address from its pool (a known key keeps its address) and a fresh preshared key, and answers over
// HTTPS with the key in stubs/server/localhost.p12, whose pin the app's settings hold.
// Start: see README.md. Arguments: [enrollment secret] [port] [endpoint reported to clients].
package com.solsanor.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.amnezia.awg.crypto.Key
import org.amnezia.awg.crypto.KeyPair

open class ProvisioningServer(private val secret: String, private val endpoint: String = DEFAULT_ENDPOINT) {
    private val random = SecureRandom()
    val publicKey = KeyPair().publicKey.toBase64()
    private val addresses = HashMap<String, String>()
    private val junkMin = 40 + random.nextInt(20)
    private val paddings = (15..150).shuffled(random).take(2)
    private val headers = generateSequence { 5 + random.nextInt(Int.MAX_VALUE - 5) }.distinct().take(4).toList()

    /** Status and body of the answer to one request body. */
    open fun answer(body: String): Pair<Int, String> {
        val fields = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull()
            ?: return 400 to "body is not a JSON object"
        fun field(name: String) = runCatching { fields[name]?.jsonPrimitive?.contentOrNull }.getOrNull()
        if (field("enrollment_secret") != secret) return 403 to "wrong enrollment secret"
        val clientKey = field("public_key")?.takeIf { runCatching { Key.fromBase64(it) }.isSuccess }
            ?: return 400 to "public_key is not Base64 of 32 bytes"
        val address = synchronized(addresses) {
            addresses[clientKey] ?: "10.8.0.${addresses.size + 2}".takeIf { addresses.size < 253 }
                ?.also { addresses[clientKey] = it }
        } ?: return 503 to "address pool exhausted"
        return 200 to buildJsonObject {
            put("client_ip", address)
            put("preshared_key", Base64.getEncoder().encodeToString(ByteArray(32).also(random::nextBytes)))
            put("server_public_key", publicKey)
            put("endpoint", endpoint)
            put("dns", "10.8.0.1")
            put("persistent_keepalive", 25)
            putJsonObject("awg_params") {
                put("Jc", "4"); put("Jmin", "$junkMin"); put("Jmax", "${junkMin + 30}")
                put("S1", "${paddings[0]}"); put("S2", "${paddings[1]}")
                headers.forEachIndexed { index, value -> put("H${index + 1}", "$value") }
            }
        }.toString()
    }

    /** Listens on the loopback address only. */
    fun start(port: Int): HttpsServer {
        val keyStore = KeyStore.getInstance("PKCS12")
        File("stubs/server/localhost.p12").inputStream().use { keyStore.load(it, PASSWORD) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, PASSWORD) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        return HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/pair") { exchange ->
                val (status, text) = if (exchange.requestMethod == "POST") {
                    answer(exchange.requestBody.readBytes().decodeToString())
                } else {
                    405 to "POST only"
                }
                val bytes = text.toByteArray()
                exchange.responseHeaders.add("Content-Type", if (status == 200) "application/json" else "text/plain; charset=utf-8")
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }

    companion object {
        const val DEFAULT_SECRET = "solsanor-enrollment-local"
        const val DEFAULT_ENDPOINT = "localhost:51820"
        private val PASSWORD = "solsanor".toCharArray()
    }
}

fun main(args: Array<String>) {
    val server = ProvisioningServer(args.getOrElse(0) { ProvisioningServer.DEFAULT_SECRET }, args.getOrElse(2) { ProvisioningServer.DEFAULT_ENDPOINT })
        .start(args.getOrNull(1)?.toInt() ?: 8443)
    println("Provisioning stand-in listening on https://localhost:${server.address.port}/pair")
}
