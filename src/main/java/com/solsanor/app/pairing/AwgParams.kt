package com.solsanor.app.pairing

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys; renaming one changes the serialized format.
 */
@Serializable
// Obfuscation params (junk counts, intervals, init-packet offsets, magic headers), kept as opaque strings.
data class AwgParams(
    val Jc: String, val Jmin: String, val Jmax: String,
    val S1: String, val S2: String,
    val H1: String, val H2: String, val H3: String, val H4: String,
)
