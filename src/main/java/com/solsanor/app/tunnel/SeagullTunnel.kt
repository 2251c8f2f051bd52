/*
 * Adapts the backend's tunnel interface: it reports a fixed name, prefers IPv4 resolution, is
 * unmetered, and forwards each state change to the supplied callback.
 */
package com.solsanor.app.tunnel

import org.amnezia.awg.backend.Tunnel

class SeagullTunnel(
    private val onStateChanged: (Tunnel.State) -> Unit,
) : Tunnel {
    override fun getName(): String = "solsanor"

    override fun onStateChange(newState: Tunnel.State) {
        onStateChanged(newState)
    }

    override fun isIpv4ResolutionPreferred(): Boolean = true

    override fun isMetered(): Boolean = false
}
