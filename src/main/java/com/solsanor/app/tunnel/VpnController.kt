/*
 * Drives one tunnel through the Go backend. permissionIntent asks Android for VPN consent, which
 * must be granted before connect parses the config text and requests UP. The same tunnel object is
 * passed to every call, so disconnect and currentState refer to the connected tunnel.
 */
package com.solsanor.app.tunnel

import android.content.Context
import android.content.Intent
import android.net.VpnService

import java.io.ByteArrayInputStream

import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.NoopTunnelActionHandler
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config

class VpnController(
    context: Context,
    onStateChanged: (Tunnel.State) -> Unit,
) {
    private val backend = GoBackend(context, NoopTunnelActionHandler())
    private val tunnel = SeagullTunnel(onStateChanged)

    /**
     * Returns null when consent already exists; otherwise the returned intent must be launched.
     */
    fun permissionIntent(context: Context): Intent? = VpnService.prepare(context)

    fun connect(configText: String): Tunnel.State {
        val config = Config.parse(ByteArrayInputStream(configText.toByteArray()))
        return backend.setState(tunnel, Tunnel.State.UP, config)
    }

    fun disconnect() {
        backend.setState(tunnel, Tunnel.State.DOWN, null)
    }

    fun currentState(): Tunnel.State = backend.getState(tunnel)
}
