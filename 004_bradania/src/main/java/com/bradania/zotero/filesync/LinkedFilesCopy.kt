/*
 * Resolves an attachment's linked file through LinkedFiles.access and the user's LinkedFilesStore,
 * and copies it into target on the IO dispatcher. It then logs analytics and a diagnostic line,
 * and returns the file's path under base, its stat and its source.
 */
package com.bradania.zotero.filesync

import android.content.Context

import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.zotero.ZoteroClient

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies the linked file behind [linkedPath] into [target], keeping the attachment's own name.
 * Throws [LinkedFileException] on failure.
 */
internal suspend fun copyLinkedFile(
    linkedPath: String,
    context: Context,
    userId: String,
    fileId: String,
    target: File,
): LinkedFiles.Copied = withContext(Dispatchers.IO) {
    // The name taken from linkedPath is used by the lookup, the write and both failure paths.
    val fileName = ZoteroClient.linkedFileName(linkedPath)
    val linked = LinkedFilesStore(context, userId)
    // With no platform reader, this fails as NO_BASE before any lookup.
    val access = LinkedFiles.access
        ?: LinkedFiles.fail(LinkedFileException.Kind.NO_BASE, fileName, fileId)
    try {
        val (file, source) = LinkedFiles.find(access, linked, fileId, linkedPath, fileName)
        LinkedFiles.write(access, file, target, fileName, fileId)
        val stat = file.stat(access)
        Analytics.linkedFileResolved(Analytics.LinkedOutcome.OK, source)
        DiagnosticLog.record("linked", "copied · via=${source.wire} file=$fileId")
        LinkedFiles.Copied(file.pathUnderBase, stat, source)
    } catch (e: SecurityException) {
        LinkedFiles.fail(LinkedFileException.Kind.NO_PERMISSION, fileName, fileId)
    }
}
