/*
 * Stores one API key string per account behind a single read/write interface. Sealed keeps keys
 * encrypted by SecureStore in OwnKeyPrefs and memoizes the decrypted values. InMemory keeps
 * plaintext in a map. In both, writing null or an empty string erases the account, and read
 * returns null for an account with no usable value.
 */
package com.bradania.zotero.ai

import com.bradania.mendeley.ai.OwnKeyPrefs
import com.bradania.zotero.zotero.SecureStore
import com.bradania.zotero.observability.DiagnosticLog
import java.util.concurrent.ConcurrentHashMap

/**
 * Where the API keys are kept, one value per account.
 */
interface OwnKeySecrets {
    /**
     * Returns null for no key. In Sealed it also returns null when decryption fails, so callers
     * cannot tell the two cases apart.
     */
    fun read(account: String): String?

    fun write(account: String, value: String?)

    /**
     * Keeps the keys sealed by [SecureStore] in the prefs.
     *
     * It remembers what it has opened, so only the first read of a key decrypts it. The sealed
     * value on disk is untouched; the plaintext is held only in process.
     */
    class Sealed(private val prefs: OwnKeyPrefs) : OwnKeySecrets {

        // Maps account to plaintext. ConcurrentHashMap lets reads and writes from different
        // threads share it without a lock.
        private val memo = ConcurrentHashMap<String, String>()

        override fun read(account: String): String? {
            // A cached plaintext skips decryption entirely.
            memo[account]?.let { return it }
            // An account that was never written, or was cleared, has no prefs string and reads as
            // null without any decryption attempt.
            val sealed = prefs.string(account) ?: return null
            // If decryption throws or returns an empty string, the result is null and nothing is
            // cached, so the next read tries to decrypt again.
            return runCatching { SecureStore.decrypt(sealed) }
                .getOrNull()
                ?.takeIf { it.isNotEmpty() }
                ?.also { memo[account] = it }
        }

        override fun write(account: String, value: String?) {
            // A null or empty value clears both the stored sealed value and the cached plaintext.
            if (value.isNullOrEmpty()) {
                // The prefs entry and the memo are both cleared, so a later read finds nothing to
                // return from the cache and nothing to decrypt.
                prefs.setString(account, null)
                memo.remove(account)
                return
            }
            // Sealing happens before anything is stored. If encryption fails, the previous sealed
            // value and its cached plaintext stay as they were.
            runCatching { SecureStore.encrypt(value) }
                .onSuccess {
                    prefs.setString(account, it)
                    // The cache is updated only after the sealed value has been written, so it
                    // never holds a key that is missing from the prefs.
                    memo[account] = value
                }
                // Nothing is stored when sealing fails; only the failure's type is logged.
                .onFailure { DiagnosticLog.recordFailure("ai-own-key", "the key could not be sealed; not kept", it.javaClass.simpleName) }
        }
    }

    /**
     * This keeps plaintext only in the map, which is exposed for inspection. Null or empty values
     * remove the entry, the same as in Sealed.
     */
    class InMemory : OwnKeySecrets {
        val values = ConcurrentHashMap<String, String>()
        override fun read(account: String): String? = values[account]

        override fun write(account: String, value: String?) {
            // Follows the same clearing rule as Sealed, so an empty string is never kept as a
            // value.
            if (value.isNullOrEmpty()) values.remove(account) else values[account] = value
        }
    }
}
