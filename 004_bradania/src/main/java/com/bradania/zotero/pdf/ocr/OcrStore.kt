package com.bradania.zotero.pdf.ocr

import android.content.Context
import com.bradania.zotero.zotero.AccountStore
import java.io.File

/**
 * On-device persistence of [OcrTextLayer] envelopes: one JSON file per attachment, named after
 * its SHA-1.
 *
 * Writes go through a temp file plus rename; any unreadable file counts as a miss and is deleted.
 */
class OcrStore(val directory: File) {

    /** Location of the stored envelope for [contentSha1]; may not exist. */
    fun file(contentSha1: String): File = File(directory, "$contentSha1.json")

    /**
     * The stored layer for an attachment, or null when there is no file or it cannot be decoded.
     * Files that decode to nothing are deleted. Pages marked to be read again are dropped from the
     * returned layer.
     */
    fun load(contentSha1: String): OcrTextLayer? {
        val file = file(contentSha1)
        if (!file.isFile) return null
        val layer = runCatching {
            OcrLayerCodec.decodeEnvelope(file.readText(), contentSha1)
        }.getOrNull()
        // Unreadable: clear it so the next recognition run can write a fresh file.
        if (layer == null) file.delete()
        // The pages to read again are filtered on every load, so the file on disk still keeps
        // them.
        return layer?.let { OcrScriptChooser.withoutPagesToReadAgain(it) }
    }

    /** Write [layer] for [contentSha1] via a temp file. Best-effort: failures are swallowed. */
    fun save(layer: OcrTextLayer, contentSha1: String, now: Long = System.currentTimeMillis()) {
        // Any exception is dropped here, so a failed save leaves either the old file or none, and
        // the caller never sees the error.
        runCatching {
            directory.mkdirs()
            val target = file(contentSha1)
            // The fixed ".tmp" suffix means two concurrent saves for one attachment share a temp
            // file.
            val temporary = File(directory, "$contentSha1.json.tmp")
            temporary.writeText(OcrLayerCodec.encodeEnvelope(layer, contentSha1, now))
            // Fall back to a copy if the rename fails.
            if (!temporary.renameTo(target)) {
                // A rename onto an existing file can fail on some filesystems, so the content is
                // copied over the target instead. The temp file is removed only after that copy
                // succeeds.
                target.writeText(temporary.readText())
                temporary.delete()
            }
        }
    }

    fun hasStored(contentSha1: String): Boolean = file(contentSha1).isFile

    /** Drop one attachment's layer. */
    fun remove(contentSha1: String) {
        file(contentSha1).delete()
    }

    /** Drop the whole store. */
    fun removeAll() {
        directory.deleteRecursively()
    }

    /** Total bytes of stored files. */
    fun totalSize(): Long =
        directory.listFiles()?.filter { it.isFile }?.sumOf { it.length() } ?: 0L

    companion object {
        /** The active account's store. */
        fun forActiveAccount(context: Context): OcrStore =
            OcrStore(accountDirectory(context, AccountStore.activeIdOrAnonymous))

        /** Deterministic per-account location under no-backup storage. */
        fun accountDirectory(context: Context, userId: String): File =
            File(context.noBackupFilesDir, "accounts/$userId/ocr")
    }
}
