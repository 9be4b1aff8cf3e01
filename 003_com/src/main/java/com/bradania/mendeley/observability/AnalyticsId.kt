package com.bradania.mendeley.observability

import java.util.UUID

object AnalyticsId {
    fun isValid(value: String?): Boolean = value != null && runCatching { UUID.fromString(value) }.isSuccess

    /** `read` the stored id · `write` it · `mint` a fresh one ONLY if it is missing or not a valid
     *  UUID. A valid existing id is never regenerated. */
    fun readOrMint(read: () -> String?, write: (String) -> Unit, mint: () -> String = { UUID.randomUUID().toString() }): String {
        // A stored value that is present but fails UUID parsing counts as missing, so it is
        // replaced instead of reused.
        val existing = read()?.takeIf { isValid(it) }
        if (existing != null) return existing
        val fresh = mint()
        // Written before returning, so the next read finds this id and minting happens once per
        // missing or invalid id.
        write(fresh)
        return fresh
    }
}
