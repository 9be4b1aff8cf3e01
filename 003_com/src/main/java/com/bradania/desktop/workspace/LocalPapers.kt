package com.bradania.desktop.workspace

import android.content.Context
import android.content.SharedPreferences
import com.bradania.mendeley.mendeley.AccountStore
import java.io.File
import java.security.MessageDigest

/**
 * Remembers the full display title of each local paper, keyed by its hash. Stored per account,
 * alongside the other desktop stores.
 */
object LocalPapers {
    /** SHA-256 (first 24 hex digits) of a file's bytes, streamed in 64 KiB chunks. */
    fun hashOf(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            var read = input.read(buffer)
            while (read >= 0) {
                digest.update(buffer, 0, read)
                read = input.read(buffer)
            }
        }
        return hex(digest.digest())
    }

    /** Same hash for bytes already in memory. */
    fun hashOf(bytes: ByteArray): String = hex(MessageDigest.getInstance("SHA-256").digest(bytes))

    /** The file id a local paper of [file] goes by, as the local open names it. */
    fun fileIdOf(file: File): String = "local-" + hashOf(file)

    private fun hex(digest: ByteArray): String =
        digest.joinToString("") { "%02x".format(it) }.take(24)

    /**
     * The file name includes the active account id, so each account, or the anonymous one, reads a
     * separate store; switching accounts switches what all returns.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(
            AccountStore.prefsName("desktop_local_papers", AccountStore.activeIdOrAnonymous),
            Context.MODE_PRIVATE,
        )

    /**
     * Keys are raw hashes with no prefix, so any non-string value in this file is skipped by all
     * rather than failing.
     */
    fun remember(context: Context, hash: String, title: String) {
        // A later title for the same hash replaces the earlier one; apply writes in the
        // background, so a crash right after may lose it.
        prefs(context).edit().putString(hash, title).apply()
    }

    /** Every remembered `hash` -> full title. */
    fun all(context: Context): Map<String, String> =
        prefs(context).all.mapNotNull { (key, value) -> (value as? String)?.let { key to it } }.toMap()
}
