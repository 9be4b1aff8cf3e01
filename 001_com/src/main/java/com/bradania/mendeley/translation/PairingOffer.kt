/*
 * Makes fresh random 32-byte pairing offer keys, all drawn from one shared SecureRandom.
 */
package com.bradania.mendeley.translation

import java.security.SecureRandom

/**
 * The offer a pairing window makes: a fresh 32-byte key that a device seals its own key to.
 */
object PairingOffer {
    /** Length of an offer key in bytes. */
    const val KEY_BYTES = 32

    private val random = SecureRandom()

    /** A new random offer key. */
    fun newKey(): ByteArray = ByteArray(KEY_BYTES).also(random::nextBytes)
}
