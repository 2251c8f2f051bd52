/*
 * Unit tests of the pure bypass helpers: DomainRules parsing and normalization,
 * Ipv4RouteExcluder's route split and the rewriting done by applyBypassRules. Each refusal is
 * checked by its exact IllegalArgumentException message, read through refused().
 */
package com.solsanor.app.bypass

import com.solsanor.app.tunnel.TunnelConfigBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class BypassRulesTest {
    private fun refused(call: () -> Unit): String = assertThrows(IllegalArgumentException::class.java, call).message!!

    @Test
    fun domainRules() {
        // The input mixes spaces, commas, semicolons, newlines, tabs, case, a trailing dot, URL
        // parts and an IDN. The result has one entry per distinct name, with the Cyrillic name in
        // punycode.
        assertEquals(
            listOf("a.ru", "b.ru", "c.ru", "example.com", "xn--e1afmkfd.xn--p1ai"),
            DomainRules.parse(" a.ru, b.ru;c.ru\n\tA.RU.  https://user@Example.com:8443/path?q=1 пример.рф"),
        )
        assertEquals("example.com", DomainRules.normalize("example.com:80/x"))
        // Refused labels: leading or trailing hyphen, an empty label, an underscore, and a
        // 64-character label.
        listOf("-bad.ru", "bad-.ru", "a..ru", "bad_host.ru", "${"a".repeat(64)}.ru").forEach { domain ->
            assertEquals("Некорректный домен: $domain", refused { DomainRules.normalize(domain) })
        }
        // 21 domains are one over the limit.
        assertEquals("Можно указать не больше 20 доменов", refused { DomainRules.parse((1..21).joinToString(" ") { "d$it.ru" }) })
    }

    @Test
    fun routesLeaveOutExactlyTheExcludedAddresses() {
        assertEquals(listOf("0.0.0.0/0"), Ipv4RouteExcluder.allowedCidrsExcluding(emptyList()))
        assertEquals("0.0.0.1/32", Ipv4RouteExcluder.allowedCidrsExcluding(listOf("0.0.0.0")).first())
        assertEquals("255.255.255.254/32", Ipv4RouteExcluder.allowedCidrsExcluding(listOf("255.255.255.255")).last())

        val excluded = listOf("10.0.0.1", "10.0.0.3", "192.168.1.1", "10.0.0.1")
        var next = 0L
        val gaps = mutableListOf<Long>()
        // Walks the routes in order. Each must be aligned to its own size, and every address
        // skipped before it is recorded as a gap. So the routes cannot overlap, and only the gaps
        // stay uncovered.
        Ipv4RouteExcluder.allowedCidrsExcluding(excluded).forEach { cidr ->
            val start = cidr.substringBefore('/').split('.').fold(0L) { value, octet -> value * 256 + octet.toLong() }
            val size = 1L shl (32 - cidr.substringAfter('/').toInt())
            assertEquals(cidr, 0L, start % size)
            (next until start).forEach { gaps += it }
            next = start + size
        }
        assertEquals(1L shl 32, next)
        assertEquals(listOf(0x0A000001L, 0x0A000003L, 0xC0A80101L), gaps)

        listOf("1.2.3", "1.2.3.256", "1.2.3.x").forEach { address ->
            assertEquals(address, refused { Ipv4RouteExcluder.allowedCidrsExcluding(listOf(address)) })
        }
    }

    @Test
    fun bypassRulesCanBeAppliedAgainAndNeedAPeer() {
        val config = "[Interface]\nPrivateKey = k\nExcludedApplications = old.app\n\n[Peer]\nPublicKey = p\nAllowedIPs = 0.0.0.0/0\n"
        val once = TunnelConfigBuilder.applyBypassRules(config, listOf("b.app", "a.app", "a.app"), listOf("1.2.3.4"))
        // Applying the rules again gives the same text: apps are sorted and deduplicated, and the
        // old lines are replaced.
        assertEquals(once, TunnelConfigBuilder.applyBypassRules(once, listOf("a.app", "b.app"), listOf("1.2.3.4")))
        assertEquals(
            "[Interface]\nPrivateKey = k\n\nExcludedApplications = a.app,b.app\n[Peer]\nPublicKey = p\nAllowedIPs = " +
                Ipv4RouteExcluder.allowedCidrsExcluding(listOf("1.2.3.4")).joinToString(",") + "\n",
            once,
        )
        assertEquals("В конфигурации отсутствует секция [Peer]", refused { TunnelConfigBuilder.applyBypassRules("[Interface]\n", emptyList(), emptyList()) })
    }
}
