package com.bradania.desktop.export

import androidx.compose.runtime.MutableState

import com.bradania.desktop.i18n.Strings
import com.bradania.zotero.observability.Analytics

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Read a package file and preview it. An unreadable package yields an error
 * notice; otherwise the preview is held in [pendingArchivePreview] and no
 * notice is returned.
 */
internal suspend fun importPackage(
    paperExport: PaperExport,
    file: File,
    pendingArchivePreview: MutableState<PaperExport.ArchivePreview?>,
): HandOffNotice? {
    // Reading the file runs on the IO dispatcher so a large package does not block the calling
    // thread; a read failure propagates as an exception rather than a notice.
    val bytes = withContext(Dispatchers.IO) { file.readBytes() }
    val preview = paperExport.previewArchive(bytes)
    if (preview == null) {
        // A rejected package is recorded as a failed import with a count of zero.
        Analytics.importCompleted(Analytics.ImportKind.PACKAGE, Analytics.ImportOutcome.FAILED, 0)
        return HandOffNotice(Strings["export.import.bad"], isError = true)
    }
    // Hold the preview; the confirmation dialog gates the apply.
    pendingArchivePreview.value = preview
    // Returning null means no notice is shown now; the outcome appears only after confirmation.
    return null // a confirmation is now pending; the dialog owns the result
}
