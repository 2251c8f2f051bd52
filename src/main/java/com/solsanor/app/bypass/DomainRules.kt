/*
 * Turns free-form text into a deduplicated list of lowercase ASCII host names: parse splits on
 * whitespace, commas and semicolons, normalizes each token, and rejects lists over a fixed cap.
 */
package com.solsanor.app.bypass

import java.net.IDN
import java.net.URI

object DomainRules {
    private const val MAX_DOMAINS = 20

    fun parse(text: String): List<String> = text
        .split(Regex("[\\s,;]+"))
        .filter { it.isNotBlank() }
        .map(::normalize)
        .distinct()
        .also { domains ->
            if (domains.size > MAX_DOMAINS) {
                throw IllegalArgumentException("Можно указать не больше $MAX_DOMAINS доменов")
            }
        }

    fun normalize(value: String): String {
        val input = value.trim()
        require(input.isNotEmpty()) { "Пустой домен" }
        require(!input.startsWith("*.")) {
            "Маски вида *.example.com не поддерживаются: укажите конкретный домен"
        }
        // With a scheme, URI supplies the host; failing that, user info and port are cut from the
        // raw authority by hand.
        val host = if (input.contains("://")) {
            val uri = URI(input)
            uri.host
                ?: uri.rawAuthority
                    ?.substringAfterLast('@')
                    ?.substringBefore(':')
                ?: throw IllegalArgumentException("Не удалось прочитать домен: $value")
        } else {
            // Without a scheme, everything from the first slash or colon is dropped, so
            // "host.org:8080/x" becomes "host.org".
            input.substringBefore('/').substringBefore(':')
        }.trimEnd('.')
        val ascii = try {
            IDN.toASCII(host.lowercase(), IDN.USE_STD3_ASCII_RULES).lowercase()
        } catch (error: IllegalArgumentException) {
            throw IllegalArgumentException("Некорректный домен: $value", error)
        }
        // The whole name must be 1..253 characters and each label 1..63 with no edge hyphen;
        // "a..b" fails on its empty label.
        val valid = ascii.length in 1..253 && ascii.split('.').all { label ->
            label.length in 1..63 &&
                label.first() != '-' &&
                label.last() != '-' &&
                label.all { it.isLetterOrDigit() || it == '-' }
        }
        require(valid) { "Некорректный домен: $value" }
        return ascii
    }
}
