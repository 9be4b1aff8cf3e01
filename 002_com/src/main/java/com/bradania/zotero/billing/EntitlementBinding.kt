package com.bradania.zotero.billing

import java.security.MessageDigest

/** Derives the obfuscated account id handed to the billing stores. */
object EntitlementBinding {
    /** The SHA-256 hex of [userId], used as the obfuscated account id. */
    fun obfuscatedAccountId(userId: String): String = sha256Hex(userId)

    /** Lowercase hex without prefix of the SHA-256 digest of the UTF-8 bytes of [s]. */
    fun sha256Hex(s: String): String =
        MessageDigest
            .getInstance("SHA-256")
            .digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
