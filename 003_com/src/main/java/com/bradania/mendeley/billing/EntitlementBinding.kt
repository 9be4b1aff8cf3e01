package com.bradania.mendeley.billing

import java.security.MessageDigest

/**
 * Derives the obfuscated account id from the user's Mendeley profile id as a
 * lowercase hex SHA-256 (64 chars).
 */
object EntitlementBinding {

    /**
     * The same profile id always yields the same id, so it can be compared across installs without
     * carrying the raw id.
     */
    fun obfuscatedAccountId(mendeleyProfileId: String): String = sha256Hex(mendeleyProfileId)

    fun sha256Hex(s: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
        // Two hex digits per byte keep leading zeros, giving exactly 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
