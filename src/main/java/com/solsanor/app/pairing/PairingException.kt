package com.solsanor.app.pairing

/** Thrown when the pairing HTTP request returns a non-2xx status. */
class PairingException(message: String) : Exception(message)
