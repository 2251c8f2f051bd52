/*
 * Holds the enrollment secret and public key that PairingClient serializes as its pairing POST
 * body.
 */
package com.solsanor.app.pairing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PairRequest(
    @SerialName("enrollment_secret") val enrollmentSecret: String,
    @SerialName("public_key")        val publicKey: String,
)
