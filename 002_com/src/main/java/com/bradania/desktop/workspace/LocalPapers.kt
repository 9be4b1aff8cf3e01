package com.bradania.desktop.workspace

import android.content.Context
import android.content.SharedPreferences

import com.bradania.zotero.zotero.AccountStore

import java.io.File
import java.security.MessageDigest

/**
 * Memory of dropped local papers: a content hash mapped to the title shown beside it, stored per
 * account.
 */
object LocalPapers {

    /** SHA-256 (hex prefix) of a file's bytes. */
    fun hashOf(file: File): String {
        // The file is streamed in 64 KiB chunks, so large PDFs are never held whole in memory; the
        // result matches hashOf(bytes) for the same content.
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

    /**
     * Keeps the first 24 hex digits, which is 12 of the 32 digest bytes, so every stored key is 24
     * characters long.
     */
    private fun hex(digest: ByteArray): String =
        digest.joinToString("") { "%02x".format(it) }.take(24)

    /**
     * The preferences file name includes the active account id, or the anonymous id when no
     * account is active, so each account keeps its own hash-to-title map.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(
            AccountStore.prefsName("desktop_local_papers", AccountStore.activeIdOrAnonymous),
            Context.MODE_PRIVATE,
        )

    /**
     * The same hash overwrites the earlier title, so one entry is kept per content hash.
     */
    fun remember(context: Context, hash: String, title: String) {
        prefs(context).edit().putString(hash, title).apply()
    }

    /**
     * Entries that are not strings are dropped instead of failing the cast.
     */
    fun all(context: Context): Map<String, String> =
        prefs(context).all.mapNotNull { (key, value) -> (value as? String)?.let { key to it } }.toMap()
}
