package com.solsanor.app.ui

import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.solsanor.app.R
import com.solsanor.app.excluded.ExcludedApps
import com.solsanor.app.pairing.PairingClient
import com.solsanor.app.pairing.PairingException
import com.solsanor.app.storage.SecureStore
import com.solsanor.app.tunnel.TunnelConfigBuilder
import com.solsanor.app.ui.ConnectButtonView.VpnState
import java.io.IOException
import javax.net.ssl.SSLException
import kotlinx.serialization.SerializationException
import org.amnezia.awg.crypto.Key
import org.amnezia.awg.crypto.KeyPair

class MainActivity : AppCompatActivity() {

    private lateinit var button: ConnectButtonView
    private lateinit var status: TextView
    private lateinit var store: SecureStore
    private lateinit var installedApps: List<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = SecureStore(this)
        installedApps = ExcludedApps.installedOf(ExcludedApps.CANDIDATES) { name ->
            runCatching { packageManager.getPackageInfo(name, 0) }.isSuccess
        }

        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(48, 96, 48, 48)
            setBackgroundColor(0xFFFFFFFF.toInt())
        }
        setContentView(column)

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
    }

    private fun onPress() {
        if (button.state != VpnState.OFF) return
        status.text = ""
        button.state = VpnState.CONNECTING
        inBackground {
            if (!store.isPaired) pair()
            runOnUiThread { button.state = VpnState.OFF }
        }
    }

    /** The key pair of an earlier, failed try is used again, so the server sees the same public key. */
    private fun pair() {
        val keyPair = store.pendingPrivateKey?.let { KeyPair(Key.fromBase64(it)) }
            ?: KeyPair().also { store.pendingPrivateKey = it.privateKey.toBase64() }
        val reply = PairingClient(
            getString(R.string.pairing_endpoint),
            getString(R.string.enrollment_secret),
            getString(R.string.pairing_pin_sha256),
        ).pair(keyPair.publicKey.toBase64())
        store.tunnelConfigText = TunnelConfigBuilder.build(keyPair.privateKey.toBase64(), reply, chosenApps())
        store.setPaired(true)
        store.pendingPrivateKey = null
    }

    /** The installed candidates that the user keeps out of the tunnel; all of them until a choice is made. */
    private fun chosenApps(): List<String> {
        val chosen = store.excludedPackages
        return installedApps.filter { chosen?.contains(it) ?: true }
    }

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

    private fun describe(error: Exception): String = when (error) {
        is PairingException -> "Сервер отказал в регистрации: ${error.message}"
        is SSLException -> "Сервер не прошёл проверку сертификата: ${error.message}"
        is IOException -> "Нет связи с сервером: ${error.message}"
        is SerializationException -> "Сервер прислал неполный ответ: ${error.message}"
        else -> error.message ?: error.toString()
    }
}
