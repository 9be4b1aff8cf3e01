package com.bradania.zotero.observability

import java.util.UUID

/**
 * The install-scoped pseudonymous id. Minted once and then reused.
 */
object AnalyticsId {
    /**
     * Whether [value] is an id worth persisting: it parses as a UUID.
     */
    fun isValid(value: String?): Boolean = value != null && runCatching { UUID.fromString(value) }.isSuccess

    /**
     * The id that should identify this install: the one already stored, if it
     * is valid, otherwise a freshly minted one written back through [write].
     *
     * A stored value that fails [isValid] is replaced rather than reused.
     */
    fun readOrMint(
        read: () -> String?,
        write: (String) -> Unit,
        mint: () -> String = { UUID.randomUUID().toString() },
    ): String {
        // A stored value that is null or not a UUID falls through to minting; a valid one is
        // returned without writing.
        read()?.takeIf { isValid(it) }?.let { return it }
        // The minted id is written before it is returned, so the next call reads it back instead
        // of minting again.
        return mint().also(write)
    }
}
