/*
 * Checks PDF bytes against an expected SHA-1, writes them to the target through a staged .part
 * file swapped in by AtomicFiles, then records the file in the sync catalog.
 */
package com.bradania.desktop.library

import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.sync.SyncCatalog
import com.bradania.mendeley.util.AtomicFiles
import java.io.File
import java.security.MessageDigest

/** Installs a verified online copy as a sync-owned local download. */
object LocalCopy {
    fun write(
        pdf: ByteArray,
        filehash: String?,
        target: File,
        catalog: SyncCatalog,
        fileId: String,
        document: MendeleyClient.RemoteDocument,
    ): Boolean {
        val actual = MessageDigest.getInstance("SHA-1").digest(pdf)
            .joinToString("") { "%02x".format(it) }
        // With no expected hash the computed one is used, so the check below passes.
        val hash = filehash ?: actual
        if (!hash.equals(actual, ignoreCase = true)) return false
        // An existing target is left untouched but still recorded, returning true.
        if (target.exists()) {
            catalog.record(fileId, document.id, hash, document.title, null)
            return true
        }
        target.parentFile?.mkdirs()
        val staged = File(target.parentFile, "${target.name}.part")
        staged.writeBytes(pdf)
        // On a failed swap the staged file is removed and nothing is recorded.
        if (!AtomicFiles.replace(staged, target)) {
            staged.delete()
            return false
        }
        catalog.record(fileId, document.id, hash, document.title, null)
        return true
    }
}
