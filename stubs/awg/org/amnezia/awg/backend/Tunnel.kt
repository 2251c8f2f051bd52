// Stand-in for the tunnel library's Tunnel (its core is native device code that no registry here
// serves): only the members that the app calls.
package org.amnezia.awg.backend

interface Tunnel {
    enum class State { DOWN, UP }

    fun getName(): String

    fun onStateChange(newState: State)

    fun isIpv4ResolutionPreferred(): Boolean

    fun isMetered(): Boolean
}
