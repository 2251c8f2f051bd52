/*
 * Resolves each domain to its IPv4 addresses and merges them into one set, failing when a domain
 * has no IPv4 address or the union exceeds a cap.
 */
package com.solsanor.app.bypass

import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException

object DomainBypassResolver {
    private const val MAX_ADDRESSES = 64

    fun resolveIpv4(domains: Collection<String>): Set<String> = buildSet {
        domains.forEach { domain ->
            val resolved = InetAddress.getAllByName(domain)
                .filterIsInstance<Inet4Address>()
                .mapNotNull { it.hostAddress }
            if (resolved.isEmpty()) throw UnknownHostException(domain)
            addAll(resolved)
            // The cap applies after each domain to the deduplicated set, so shared addresses count
            // once.
            if (size > MAX_ADDRESSES) {
                throw IllegalArgumentException("Домены вернули больше $MAX_ADDRESSES IP-адресов; сократите список")
            }
        }
    }
}
