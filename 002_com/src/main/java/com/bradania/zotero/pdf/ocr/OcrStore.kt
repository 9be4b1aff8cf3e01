package com.bradania.zotero.pdf.ocr

import android.content.Context
import com.bradania.zotero.util.AtomicFiles
import com.bradania.zotero.zotero.AccountStore
import java.io.File

/**
 * The persistent home of OCR text layers, keyed by the PDF's content SHA-1, one JSON file per layer.
 *
 * Storage lives outside the backed-up files and is scoped to one account.
 */
class OcrStore(val directory: File) {

    /** The layer for [contentSha1], or null when none is stored or the file is unreadable. */
    fun load(contentSha1: String): OcrTextLayer? {
        val file = file(contentSha1)
        if (!file.isFile) return null
        // The decoder is given the expected hash, so a file whose content was written for another
        // PDF comes back as null and is deleted below.
        val layer = runCatching { OcrLayerCodec.decodeEnvelope(file.readText(), contentSha1) }.getOrNull()
        // An unreadable file is dropped so it is not tried again.
        if (layer == null) file.delete()
        // Pages marked for another reading are stripped on every load, so callers never see them
        // as done.
        return layer?.let { OcrScriptChooser.withoutPagesToReadAgain(it) }
    }

    /** Write [layer] for [contentSha1]; failures are swallowed. */
    fun save(layer: OcrTextLayer, contentSha1: String, now: Long = System.currentTimeMillis()) {
        runCatching {
            directory.mkdirs()
            val target = file(contentSha1)
            val text = OcrLayerCodec.encodeEnvelope(layer, contentSha1, now)
            // AtomicFiles.writeText reports failure by returning false, so the plain write runs
            // only then; any exception ends the save silently.
            if (!AtomicFiles.writeText(target, text)) {
                // The atomic write failed: fall back to a plain write under the file's lock.
                AtomicFiles.locked(target) { target.writeText(text) }
            }
        }
    }

    fun hasStored(contentSha1: String): Boolean = file(contentSha1).isFile

    fun remove(contentSha1: String) {
        file(contentSha1).delete()
    }

    /** Drop every OCR layer together with this store's directory. */
    fun removeAll() {
        directory.deleteRecursively()
    }

    /** Total bytes used by stored layers. */
    fun totalSize(): Long =
        directory.listFiles()?.sumOf { if (it.isFile) it.length() else 0L } ?: 0L

    /**
     * The hash is used as the file name unchanged, so it must not contain path separators.
     */
    fun file(contentSha1: String): File = File(directory, "$contentSha1.json")

    companion object {
        /** The OCR directory of account [userId], under the no-backup files directory. */
        fun accountDirectory(context: Context, userId: String): File =
            File(context.noBackupFilesDir, "accounts/$userId/ocr")

        // The account is read at each call, so a store built before an account switch keeps the
        // old account's directory.
        fun forActiveAccount(context: Context) =
            OcrStore(accountDirectory(context, AccountStore.activeIdOrAnonymous))
    }
}
