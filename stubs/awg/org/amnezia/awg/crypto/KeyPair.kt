// Stand-in for the tunnel library's KeyPair: a real X25519 key pair, from the JDK's X25519.
package org.amnezia.awg.crypto

import java.math.BigInteger
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.KeyAgreement

class KeyPair(val privateKey: Key) {
    constructor() : this(Key(ByteArray(32).also(SecureRandom()::nextBytes)))

    /** X25519 of the private key with the base point u = 9. */
    val publicKey: Key = run {
        val factory = KeyFactory.getInstance("X25519")
        val basePoint = ByteArray(32).also { it[0] = 9 }
        val agreement = KeyAgreement.getInstance("X25519")
        agreement.init(factory.generatePrivate(PKCS8EncodedKeySpec(der(PRIVATE_PREFIX, privateKey.bytes))))
        agreement.doPhase(factory.generatePublic(X509EncodedKeySpec(der(PUBLIC_PREFIX, basePoint))), true)
        Key(agreement.generateSecret())
    }

    private companion object {
        // DER headers of a raw X25519 key (OID 1.3.101.110) in PKCS#8 and X.509 form.
        const val PRIVATE_PREFIX = "302e020100300506032b656e04220420"
        const val PUBLIC_PREFIX = "302a300506032b656e032100"

        fun der(prefix: String, key: ByteArray) = BigInteger(prefix, 16).toByteArray() + key
    }
}
