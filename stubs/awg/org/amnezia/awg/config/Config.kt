// Stand-in for the tunnel library's Config: reads the text of a tunnel config into its sections.
package org.amnezia.awg.config

import java.io.InputStream
import org.amnezia.awg.crypto.Key

class Config private constructor(private val sections: List<Pair<String, Map<String, String>>>) {
    companion object {
        /** One [Interface] with a PrivateKey, then [Peer] sections with a PublicKey, of `Key = Value` lines. */
        @JvmStatic
        fun parse(stream: InputStream): Config {
            val sections = mutableListOf<Pair<String, MutableMap<String, String>>>()
            stream.bufferedReader().readLines().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }
                .forEach { line ->
                    if (line == "[Interface]" || line == "[Peer]") {
                        sections += line to mutableMapOf()
                    } else {
                        val key = line.substringBefore('=', "").trim()
                        require(key.isNotEmpty() && sections.isNotEmpty()) { "not a config line: $line" }
                        require(sections.last().second.put(key, line.substringAfter('=').trim()) == null) { "$key given twice" }
                    }
                }
            require(sections.count { it.first == "[Interface]" } == 1 && sections.first().first == "[Interface]") {
                "a config needs one [Interface] first"
            }
            // A config with only an [Interface] is refused here, unlike the tunnel library's
            // Config, which builds one with an empty peer list.
            require(sections.size > 1) { "a config needs a [Peer]" }
            sections.forEach { (name, values) ->
                val keyName = if (name == "[Interface]") "PrivateKey" else "PublicKey"
                Key.fromBase64(values[keyName] ?: throw IllegalArgumentException("$name has no $keyName"))
            }
            return Config(sections)
        }
    }
}
