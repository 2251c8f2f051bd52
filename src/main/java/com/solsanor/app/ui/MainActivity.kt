/*
 * Builds the main screen in code: a connect button, a red message line, a checkbox for each
 * installed candidate app and a field for bypass domains, with the user's choices saved in
 * SecureStore. A press that starts from OFF runs on a background thread. It pairs first if the
 * store is not yet paired, then asks for VPN permission where needed. connect() then parses and
 * resolves the domains, rewrites the stored config and starts the tunnel through VpnController.
 * The controller's state callback sets the button, and any exception from background work is shown
 * through describe(), which turns the button back to OFF.
 */
package com.solsanor.app.ui

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.solsanor.app.R
import com.solsanor.app.bypass.DomainBypassResolver
import com.solsanor.app.bypass.DomainRules
import com.solsanor.app.diagnostics.CrashDiagnostics
import com.solsanor.app.excluded.ExcludedApps
import com.solsanor.app.pairing.PairingClient
import com.solsanor.app.pairing.PairingException
import com.solsanor.app.storage.SecureStore
import com.solsanor.app.tunnel.TunnelConfigBuilder
import com.solsanor.app.tunnel.VpnController
import com.solsanor.app.ui.ConnectButtonView.VpnState
import java.io.IOException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.serialization.SerializationException
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.crypto.Key
import org.amnezia.awg.crypto.KeyPair

class MainActivity : AppCompatActivity() {

    private lateinit var button: ConnectButtonView
    private lateinit var status: TextView
    private lateinit var domains: EditText
    private lateinit var store: SecureStore
    private lateinit var vpn: VpnController
    private lateinit var installedApps: List<String>

    /**
     * Registered as a field initializer, since AndroidX requires launchers to be registered before
     * the activity starts. RESULT_OK goes on to connect(). Any other result ends the attempt here.
     */
    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            connect()
        } else {
            status.text = "Без разрешения на VPN подключиться нельзя"
            button.state = VpnState.OFF
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashDiagnostics.install(this)
        store = SecureStore(this)
        vpn = VpnController(this) { state -> runOnUiThread { button.state = buttonState(state) } }
        // A candidate counts as installed when getPackageInfo does not throw; runCatching turns
        // the not-found exception into false.
        installedApps = ExcludedApps.installedOf(ExcludedApps.CANDIDATES) { name ->
            runCatching { packageManager.getPackageInfo(name, 0) }.isSuccess
        }

        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(48, 96, 48, 48)
            setBackgroundColor(Color.WHITE)
        }
        setContentView(ScrollView(this).apply { addView(column) })

        button = ConnectButtonView(this).apply {
            layoutParams = LinearLayout.LayoutParams(600, 600)
            setOnClickListener { onPress() }
        }
        status = TextView(this).apply {
            setTextColor(0xFFB00020.toInt())
            setPadding(0, 32, 0, 32)
        }
        column.addView(button)
        column.addView(status)

        // The heading is added only when at least one candidate is installed.
        if (installedApps.isNotEmpty()) column.addView(TextView(this).apply { text = "Приложения в обход VPN:" })
        val chosen = chosenApps()
        val appBoxes = installedApps.map { name ->
            CheckBox(this).apply {
                text = name
                isChecked = name in chosen
            }
        }
        // Listeners are attached after isChecked is set, so building the boxes saves nothing. Each
        // toggle then saves the whole ticked set, which turns a missing choice (null, meaning all
        // apps) into an explicit one.
        appBoxes.forEach { box ->
            box.setOnCheckedChangeListener { _, _ ->
                store.excludedPackages = appBoxes.filter { it.isChecked }.map { it.text.toString() }.toSet()
            }
            column.addView(box)
        }

        domains = EditText(this).apply {
            hint = "Домены в обход VPN: через пробел, запятую или с новой строки"
            setText(store.bypassDomains.sorted().joinToString("\n"))
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        }
        column.addView(domains)

        // The tunnel can already be up when this activity opens, so the button starts from the
        // controller's current state rather than from OFF.
        button.state = buttonState(vpn.currentState())
        CrashDiagnostics.consumePreviousFailure(this)?.let { status.text = "Прошлый запуск завершился сбоем:\n$it" }
    }

    /**
     * Any state other than UP shows as OFF; CONNECTING is set only by onPress.
     */
    private fun buttonState(state: Tunnel.State) = if (state == Tunnel.State.UP) VpnState.ON else VpnState.OFF

    private fun onPress() {
        when (button.state) {
            // A press while connecting is ignored, so a second pairing or connect thread is never
            // started.
            VpnState.CONNECTING -> Unit
            VpnState.ON -> inBackground { vpn.disconnect() }
            VpnState.OFF -> {
                status.text = ""
                button.state = VpnState.CONNECTING
                inBackground {
                    // Pairing runs here because it does network I/O. If it throws, inBackground
                    // shows the error and connect() is never reached.
                    if (!store.isPaired) pair()
                    // A null intent means permission is already held, so connect() runs at once;
                    // otherwise the launcher's callback continues.
                    runOnUiThread { vpn.permissionIntent(this)?.let(vpnPermission::launch) ?: connect() }
                }
            }
        }
    }

    /**
     * The bypass domains are checked and resolved, and the stored config is rewritten with them
     * before it is brought up. The stage stays marked only if the process dies inside the native start.
     */
    private fun connect() {
        // The field is read on the UI thread before the hop, since views must not be read from the
        // worker thread.
        val domainText = domains.text.toString()
        inBackground {
            // Parsing throws IllegalArgumentException for refused input, and describe() shows that
            // message as it is.
            val names = DomainRules.parse(domainText)
            // The parsed names are saved before resolving, so they are kept even if resolving or
            // the start fails.
            store.bypassDomains = names.toSet()
            val addresses = DomainBypassResolver.resolveIpv4(names)
            // The config must already exist, which pairing ensures. Rewriting replaces the earlier
            // bypass rules, so repeated connects do not pile them up.
            val config = TunnelConfigBuilder.applyBypassRules(store.tunnelConfigText!!, chosenApps(), addresses)
            store.tunnelConfigText = config
            CrashDiagnostics.markStage(this, "запуск VPN-туннеля")
            try {
                vpn.connect(config)
            } catch (error: Exception) {
                // The message gets a fixed prefix. describe() shows it through its last branch,
                // because IllegalStateException matches none of the others.
                throw IllegalStateException("Не удалось запустить VPN-туннель: ${error.message}", error)
            } finally {
                CrashDiagnostics.clearStage(this)
            }
        }
    }

    /** The key pair of an earlier, failed try is used again, so the server sees the same public key. */
    private fun pair() {
        // A fresh key is saved before the request, so a failed pairing leaves it for the next try.
        val keyPair = store.pendingPrivateKey?.let { KeyPair(Key.fromBase64(it)) }
            ?: KeyPair().also { store.pendingPrivateKey = it.privateKey.toBase64() }
        val reply = PairingClient(
            getString(R.string.pairing_endpoint),
            getString(R.string.enrollment_secret),
            getString(R.string.pairing_pin_sha256),
        ).pair(keyPair.publicKey.toBase64())
        // The config is stored before the paired flag, and the key is cleared last. A crash
        // between these steps leaves the app unpaired with the same pending key.
        store.tunnelConfigText = TunnelConfigBuilder.build(keyPair.privateKey.toBase64(), reply, chosenApps())
        store.setPaired(true)
        store.pendingPrivateKey = null
    }

    /** The installed candidates that the user keeps out of the tunnel; all of them until a choice is made. */
    private fun chosenApps(): List<String> {
        val chosen = store.excludedPackages
        // A null set means no choice has been made, so every installed candidate is returned.
        // Saved names that are not installed are never returned.
        return installedApps.filter { chosen?.contains(it) ?: true }
    }

    /**
     * Each call starts its own thread. Only Exception subclasses are caught and shown; Errors are
     * not.
     */
    private fun inBackground(work: () -> Unit) = Thread {
        try {
            work()
        } catch (error: Exception) {
            runOnUiThread {
                status.text = describe(error)
                button.state = VpnState.OFF
            }
        }
    }.start()

    /**
     * UnknownHostException and SSLException are IOExceptions, so they must come before the
     * IOException branch to get their own text.
     */
    private fun describe(error: Exception): String = when (error) {
        is PairingException -> "Сервер отказал в регистрации: ${error.message}"
        is UnknownHostException -> "Адрес не найден: ${error.message}"
        is SSLException -> "Сервер не прошёл проверку сертификата: ${error.message}"
        is IOException -> "Нет связи с сервером: ${error.message}"
        is SerializationException -> "Сервер прислал неполный ответ: ${error.message}"
        else -> error.message ?: error.toString()
    }
}
