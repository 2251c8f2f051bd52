/*
 * Describes the server's pairing reply, which PairingClient decodes from a successful response
 * body.
 */
package com.solsanor.app.pairing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so a reply missing any key fails decoding; extra keys are ignored by
 * PairingClient's Json.
 */
@Serializable
data class PairResponse(
    @SerialName("client_ip")           val clientIp: String,
    @SerialName("preshared_key")        val presharedKey: String,
    @SerialName("server_public_key")    val serverPublicKey: String,
    val endpoint: String,
    val dns: String,
    @SerialName("persistent_keepalive") val persistentKeepalive: Int,
    @SerialName("awg_params")           val awgParams: AwgParams,
)
