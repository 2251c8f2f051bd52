// Stand-in for the tunnel library's GoBackend, whose tunnels run in native code on a device. It
// moves no packets: it keeps each tunnel's state for the whole process, as the native backend
// does, refuses UP without a config, and tells the tunnel of each change.
package org.amnezia.awg.backend

import android.content.Context
import org.amnezia.awg.config.Config

@Suppress("UNUSED_PARAMETER")
class GoBackend(context: Context, handler: NoopTunnelActionHandler) {
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        require(state == Tunnel.State.DOWN || config != null) { "no config to bring ${tunnel.getName()} up" }
        val previous = synchronized(states) { states.put(tunnel.getName(), state) } ?: Tunnel.State.DOWN
        if (previous != state) tunnel.onStateChange(state)
        return state
    }

    fun getState(tunnel: Tunnel): Tunnel.State =
        synchronized(states) { states[tunnel.getName()] } ?: Tunnel.State.DOWN

    private companion object {
        val states = HashMap<String, Tunnel.State>()
    }
}
