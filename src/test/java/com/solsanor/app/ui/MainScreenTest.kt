/*
 * Robolectric tests of the main screen with an app already paired by pairedApp, using a config
 * built from a made-up server reply. The GoBackend stub keeps tunnel state for the whole process,
 * so tunnelDown brings the tunnel down after each test. Tests that set a null prepare result
 * connect without a permission request. The one that does not set it sees the request and refuses
 * it.
 */
package com.solsanor.app.ui

import android.app.Activity
import android.content.pm.PackageInfo
import android.widget.CheckBox
import android.widget.EditText
import com.solsanor.app.bypass.Ipv4RouteExcluder
import com.solsanor.app.diagnostics.CrashDiagnostics
import com.solsanor.app.newAppProcess
import com.solsanor.app.pairing.AwgParams
import com.solsanor.app.pairing.PairResponse
import com.solsanor.app.status
import com.solsanor.app.storage.SecureStore
import com.solsanor.app.tunnel.TunnelConfigBuilder
import com.solsanor.app.tunnel.VpnController
import com.solsanor.app.ui.ConnectButtonView.VpnState
import com.solsanor.app.views
import com.solsanor.app.waitUntil
import java.net.Inet4Address
import java.net.InetAddress
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.crypto.KeyPair
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A new controller on each use; it reads the same tunnel state, because the backend stub keeps
     * states process-wide.
     */
    private val backend get() = VpnController(app) {}

    @Before
    fun pairedApp() {
        newAppProcess()
        // Fresh keys on each call; only their form matters for building the config.
        val key = { KeyPair().publicKey.toBase64() }
        val reply = PairResponse(
            "10.8.0.2", key(), key(), "localhost:51820", "10.8.0.1", 25,
            AwgParams("4", "40", "70", "20", "30", "5", "6", "7", "8"),
        )
        SecureStore(app).apply {
            tunnelConfigText = TunnelConfigBuilder.build(KeyPair().privateKey.toBase64(), reply, emptyList())
            setPaired(true)
        }
    }

    @After
    fun tunnelDown() = backend.disconnect()

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun press(activity: Activity): ConnectButtonView {
        val button = activity.views<ConnectButtonView>().single()
        button.performClick()
        return button
    }

    @Test
    fun pressConnectsAndPressAgainDisconnects() {
        ShadowVpnService.setPrepareResult(null)
        val activity = open()

        val button = press(activity)
        waitUntil { button.state == VpnState.ON }
        assertEquals(Tunnel.State.UP, backend.currentState())
        // A second activity opened while the tunnel is up shows ON, because onCreate reads the
        // current state.
        assertEquals(VpnState.ON, open().views<ConnectButtonView>().single().state)

        press(activity)
        waitUntil { button.state == VpnState.OFF }
        assertEquals(Tunnel.State.DOWN, backend.currentState())
    }

    @Test
    fun aFailureOfAnEarlierStartIsShownOnce() {
        // A stage left marked stands for a process that died inside the native start. The next
        // open reports it once, and the open after that shows nothing.
        CrashDiagnostics.markStage(app, "запуск VPN-туннеля")
        assertTrue(open().status.contains("на этапе: запуск VPN-туннеля"))
        assertEquals("", open().status)

        // Calls the handler that CrashDiagnostics installed (newAppProcess cleared any earlier
        // one), as a crash on this thread would.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("native boom"))
        assertTrue(open().status.contains("native boom"))
        assertEquals("", open().status)
    }

    @Test
    fun refusedPermissionOrConfigLeavesTheTunnelDown() {
        val activity = open()
        val button = press(activity)
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult
        // Refusing the request sets OFF synchronously in the result callback, so no wait is
        // needed.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals(VpnState.OFF, button.state)
        assertTrue(activity.status.contains("Без разрешения"))

        ShadowVpnService.setPrepareResult(null)
        // This config has no keys, so the tunnel refuses it, and the wrapped start error is shown.
        SecureStore(app).tunnelConfigText = "[Interface]\nAddress = 10.8.0.2/32\n[Peer]\nEndpoint = localhost:51820\n"
        press(activity)
        waitUntil { button.state == VpnState.OFF }
        assertTrue(activity.status, activity.status.startsWith("Не удалось запустить VPN-туннель"))
        assertEquals(Tunnel.State.DOWN, backend.currentState())
    }

    @Test
    fun tickedAppsAndBypassDomainsShapeTheTunnel() {
        ShadowVpnService.setPrepareResult(null)
        // Both packages are installed so they show as checkboxes. Unticking one saves a choice
        // holding only the other.
        listOf("ru.sberbankmobile", "com.vkontakte.android").forEach { name ->
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = name })
        }
        val activity = open()
        activity.views<CheckBox>().single { it.text == "com.vkontakte.android" }.isChecked = false
        val field = activity.views<EditText>().single()

        // A mask is refused before anything is saved or started.
        field.setText("*.example.com")
        val button = press(activity)
        waitUntil { button.state == VpnState.OFF }
        assertTrue(activity.status, activity.status.startsWith("Маски вида *.example.com не поддерживаются"))
        assertEquals(Tunnel.State.DOWN, backend.currentState())

        // Both spellings normalize to one name, which is saved once; its IPv4 addresses are cut
        // out of AllowedIPs.
        field.setText("localhost, localhost.")
        press(activity)
        waitUntil { button.state == VpnState.ON }
        val config = SecureStore(app).tunnelConfigText!!
        // The expected routes come from the IPv4 addresses this JVM resolves for localhost.
        val resolved = InetAddress.getAllByName("localhost").filterIsInstance<Inet4Address>().map { it.hostAddress!! }
        assertTrue(config, config.contains("ExcludedApplications = ru.sberbankmobile\n"))
        assertTrue(config, config.contains("AllowedIPs = ${Ipv4RouteExcluder.allowedCidrsExcluding(resolved).joinToString(",")}\n"))
        assertEquals(setOf("localhost"), SecureStore(app).bypassDomains)
    }
}
