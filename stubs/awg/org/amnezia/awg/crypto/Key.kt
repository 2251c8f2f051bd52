// Stand-in for the tunnel library's Key: a 32-byte Curve25519 key, written in Base64.
package org.amnezia.awg.crypto

import java.util.Base64

class Key internal constructor(internal val bytes: ByteArray) {
    fun toBase64(): String = Base64.getEncoder().encodeToString(bytes)

    companion object {
        @JvmStatic
        fun fromBase64(text: String): Key = Key(Base64.getDecoder().decode(text.trim())).also {
            require(it.bytes.size == 32) { "a key has 32 bytes" }
        }
    }
}
