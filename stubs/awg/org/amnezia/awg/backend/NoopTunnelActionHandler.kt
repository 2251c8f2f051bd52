// Stand-in for the tunnel library's handler of tunnel actions, which does nothing.
package org.amnezia.awg.backend

class NoopTunnelActionHandler
