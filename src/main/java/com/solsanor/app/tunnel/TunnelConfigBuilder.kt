/*
 * Produces and edits the text configuration that the tunnel backend parses. build writes a full
 * [Interface] and [Peer] config from the pairing response, routing all IPv4 traffic through the
 * tunnel. applyBypassRules rewrites an existing text, replacing only its ExcludedApplications and
 * AllowedIPs lines.
 */
package com.solsanor.app.tunnel

import com.solsanor.app.bypass.Ipv4RouteExcluder
import com.solsanor.app.pairing.PairResponse

object TunnelConfigBuilder {
    fun build(
        clientPrivateKey: String,
        response: PairResponse,
        excludedApplications: List<String>,
    ): String = buildString {
        appendLine("[Interface]")
        appendLine("PrivateKey = $clientPrivateKey")
        appendLine("Address = ${response.clientIp}/32")
        appendLine("DNS = ${response.dns}")
        // The key is left out entirely, not written empty, when no apps are excluded.
        if (excludedApplications.isNotEmpty()) {
            appendLine("ExcludedApplications = ${excludedApplications.joinToString(",")}")
        }
        val params = response.awgParams
        appendLine("Jc = ${params.Jc}")
        appendLine("Jmin = ${params.Jmin}")
        appendLine("Jmax = ${params.Jmax}")
        appendLine("S1 = ${params.S1}")
        appendLine("S2 = ${params.S2}")
        appendLine("H1 = ${params.H1}")
        appendLine("H2 = ${params.H2}")
        appendLine("H3 = ${params.H3}")
        appendLine("H4 = ${params.H4}")
        appendLine()
        appendLine("[Peer]")
        appendLine("PublicKey = ${response.serverPublicKey}")
        appendLine("PresharedKey = ${response.presharedKey}")
        appendLine("Endpoint = ${response.endpoint}")
        appendLine("AllowedIPs = 0.0.0.0/0")
        appendLine("PersistentKeepalive = ${response.persistentKeepalive}")
    }

    fun applyBypassRules(
        configText: String,
        excludedApplications: Collection<String>,
        excludedIpv4Addresses: Collection<String>,
    ): String {
        // trimEnd runs first so lines() yields no trailing blank line. Every existing managed line
        // is dropped wherever it appears, so repeated calls replace these lines rather than add
        // more.
        val withoutManagedRules = configText
            .trimEnd()
            .lines()
            .filterNot { line ->
                line.trimStart().startsWith("ExcludedApplications =") ||
                    line.trimStart().startsWith("AllowedIPs =")
            }
            .toMutableList()
        val peerIndex = withoutManagedRules.indexOfFirst { it.trim() == "[Peer]" }
        // Fails with IllegalArgumentException when no [Peer] header line exists.
        require(peerIndex >= 0) { "В конфигурации отсутствует секция [Peer]" }
        if (excludedApplications.isNotEmpty()) {
            // Inserting at the header's index places the line just above [Peer], in the interface
            // part. For example, the apps b, a, b become "a,b".
            withoutManagedRules.add(
                peerIndex,
                "ExcludedApplications = ${excludedApplications.distinct().sorted().joinToString(",")}",
            )
        }
        val allowedIps = Ipv4RouteExcluder.allowedCidrsExcluding(excludedIpv4Addresses)
        // Appended at the very end, so it belongs to the [Peer] section only while that section is
        // last. The output ends with a single newline.
        withoutManagedRules.add("AllowedIPs = ${allowedIps.joinToString(",")}")
        return withoutManagedRules.joinToString(separator = "\n", postfix = "\n")
    }
}
