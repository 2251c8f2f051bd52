/*
 * Robolectric tests of pairing against a local ProvisioningServer on PAIRING_PORT. They cover a
 * press on an unpaired app, a refused try followed by a retry, and PairingClient's failure kinds.
 * Each test starts as a new process, and tearDown stops whichever server is running.
 */
package com.solsanor.app.pairing

import com.solsanor.app.R
import com.solsanor.app.newAppProcess
import com.solsanor.app.startServer
import com.solsanor.app.status
import com.solsanor.app.views
import com.solsanor.app.storage.SecureStore
import com.solsanor.app.ui.ConnectButtonView
import com.solsanor.app.ui.ConnectButtonView.VpnState
import com.solsanor.app.ui.MainActivity
import com.solsanor.app.waitUntil
import com.solsanor.stubs.ProvisioningServer
import com.sun.net.httpserver.HttpsServer
import java.io.IOException
import java.security.cert.CertificateException
import kotlinx.serialization.SerializationException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private var server: HttpsServer? = null
    /**
     * A new SecureStore on each read, so values come from storage rather than from an object the
     * test holds.
     */
    private val store get() = SecureStore(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() = newAppProcess()

    @After
    fun tearDown() {
        server?.stop(0)
    }

    private fun press(): MainActivity {
        // Each press opens a fresh activity, so a second press in one test gets new views but the
        // same store.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val button = activity.views<ConnectButtonView>().single()
        button.performClick()
        // Once paired, the app goes on to ask for VPN permission.
        waitUntil { button.state == VpnState.OFF || shadowOf(activity).peekNextStartedActivityForResult() != null }
        return activity
    }

    @Test
    fun pressOnAnUnpairedAppPairsIt() {
        // The stub is kept so its public key can be compared with the stored config.
        val stub = ProvisioningServer(ProvisioningServer.DEFAULT_SECRET)
        server = startServer(stub)

        press()

        assertTrue(store.isPaired)
        assertNull(store.pendingPrivateKey)
        val config = store.tunnelConfigText!!
        // These values come from the stub server's reply, written into the config by
        // TunnelConfigBuilder.build.
        assertTrue(config, config.contains("Address = 10.8.0.2/32"))
        assertTrue(config, config.contains("PublicKey = ${stub.publicKey}"))
        assertTrue(config, config.contains("Endpoint = localhost:51820"))
    }

    @Test
    fun aRefusedPairingIsShownAndTheNextTrySendsTheSameKey() {
        // This server's secret differs from the app's, so it answers 403 and the app stays
        // unpaired.
        server = startServer(ProvisioningServer("another secret"))
        val refused = press()
        // The key pair made for the refused try is still pending.
        val pending = store.pendingPrivateKey!!
        assertTrue(refused.status, refused.status.contains("wrong enrollment secret"))
        assertTrue(!store.isPaired)

        server!!.stop(0)
        server = startServer()
        press()

        // The retry against the right server reuses the pending key as the config's PrivateKey and
        // then clears it.
        assertTrue(store.tunnelConfigText!!.contains("PrivateKey = $pending"))
        assertNull(store.pendingPrivateKey)
    }

    @Test
    fun pairingClientRules() {
        val app = RuntimeEnvironment.getApplication()
        val endpoint = app.getString(R.string.pairing_endpoint)
        val pin = app.getString(R.string.pairing_pin_sha256)
        val publicKey = org.amnezia.awg.crypto.KeyPair().publicKey.toBase64()
        server = startServer()

        val refused = assertThrows(PairingException::class.java) { PairingClient(endpoint, "wrong", pin).pair(publicKey) }
        // The message has the form "pairing failed: HTTP <code>: <body>".
        assertEquals("pairing failed: HTTP 403: wrong enrollment secret", refused.message)
        assertThrows(IOException::class.java) {
            // A pin that does not match the server's certificate fails the connection with an
            // IOException.
            PairingClient(endpoint, ProvisioningServer.DEFAULT_SECRET, "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=").pair(publicKey)
        }
        // A malformed pin is refused in the constructor itself, before any request.
        assertThrows(CertificateException::class.java) { PairingClient(endpoint, "secret", "c2hvcnQ=") }

        server!!.stop(0)
        server = startServer(object : ProvisioningServer(ProvisioningServer.DEFAULT_SECRET) {
            // A reply missing all fields but client_ip fails deserialization.
            override fun answer(body: String) = 200 to """{"client_ip": "10.8.0.2"}"""
        })
        assertThrows(SerializationException::class.java) {
            PairingClient(endpoint, ProvisioningServer.DEFAULT_SECRET, pin).pair(publicKey)
        }
    }
}
