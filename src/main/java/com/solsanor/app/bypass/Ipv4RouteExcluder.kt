/*
 * Computes the IPv4 address space minus a set of single addresses as CIDR blocks: addresses become
 * sorted, deduplicated Long values, the gaps between them are collected, and each gap is split
 * into aligned power-of-two blocks.
 */
package com.solsanor.app.bypass

object Ipv4RouteExcluder {
    private const val IPV4_SPACE = 1L shl 32
    private const val IPV4_MAX = IPV4_SPACE - 1

    fun allowedCidrsExcluding(addresses: Collection<String>): List<String> {
        val excluded = addresses.map(::toLong).distinct().sorted()
        if (excluded.isEmpty()) return listOf("0.0.0.0/0")

        val output = mutableListOf<String>()
        var current = 0L
        excluded.forEach { address ->
            if (current < address) addRange(output, current, address - 1)
            current = address + 1
        }
        if (current <= IPV4_MAX) addRange(output, current, IPV4_MAX)
        return output
    }

    private fun addRange(output: MutableList<String>, start: Long, end: Long) {
        var next = start
        while (next <= end) {
            // A block starting at next can be at most its lowest set bit; 0 is aligned to the
            // whole space.
            var block = if (next == 0L) IPV4_SPACE else next.takeLowestOneBit()
            val remaining = end - next + 1
            while (block > remaining) block = block shr 1
            val prefix = 32 - java.lang.Long.numberOfTrailingZeros(block)
            output += "${toAddress(next)}/$prefix"
            next += block
        }
    }

    private fun toLong(address: String): Long {
        val parts = address.split('.')
        require(parts.size == 4) { address }
        return parts.fold(0L) { result, part ->
            val octet = part.toIntOrNull() ?: throw IllegalArgumentException(address)
            require(octet in 0..255) { address }
            (result shl 8) or octet.toLong()
        }
    }

    private fun toAddress(value: Long): String = listOf(
        (value ushr 24) and 255,
        (value ushr 16) and 255,
        (value ushr 8) and 255,
        value and 255,
    ).joinToString(".")
}
