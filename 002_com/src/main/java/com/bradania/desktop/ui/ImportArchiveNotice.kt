/*
 * Reads the file off the main thread and stages it against the currently open papers. A staged
 * result is stored as pending and produces no notice. Each refusal first logs a failed archive
 * import, then becomes an error notice.
 */
package com.bradania.desktop.ui

import androidx.compose.runtime.MutableState

import com.bradania.desktop.export.DataArchive
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.observability.Analytics

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads and stages one archive, mapping each refusal to a readable
// notice; a staged import is kept as pending.
internal class ImportArchiveNotice(
    private val papers: suspend () -> List<OpenPaper>,
    private val file: File,
    private val pending: MutableState<DataArchive.ImportStage.Staged?>,
) : suspend () -> Notice? {
    override suspend fun invoke(): Notice? {
        // The read runs on the IO dispatcher so the caller's context is not blocked while the
        // bytes load.
        val bytes = withContext(Dispatchers.IO) { file.readBytes() }
        return when (val stage = DataArchive.stageImport(bytes, papers())) {
            is DataArchive.ImportStage.Staged -> { pending.value = stage; null }
            DataArchive.ImportStage.NotAnArchive -> {
                Analytics.importCompleted(Analytics.ImportKind.ARCHIVE, Analytics.ImportOutcome.FAILED, 0)
                Notice(Strings.get("export.import.bad"), true)
            }
            // Both refusals log the same failed outcome and differ only in the message key shown.
            DataArchive.ImportStage.PaperNotHere -> {
                Analytics.importCompleted(Analytics.ImportKind.ARCHIVE, Analytics.ImportOutcome.FAILED, 0)
                Notice(Strings.get("settings.data.import.noPaper"), true)
            }
        }
    }
}
