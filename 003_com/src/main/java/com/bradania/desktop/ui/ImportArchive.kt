package com.bradania.desktop.ui

import androidx.compose.runtime.MutableState

import com.bradania.desktop.export.DataArchive
import com.bradania.desktop.export.DataArchive.ImportStage
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.observability.Analytics

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads an archive and checks it against the library — but does **not** take a
 * backup or write a byte.  Returns a [Notice] when this ends the attempt at
 * once, or null when there is something to confirm (in which case the staged
 * import is held in [pending] for [applyStagedNotice]).
 */
internal suspend fun importArchive(
    file: File,
    papers: suspend () -> List<OpenPaper>,
    pending: MutableState<DataArchive.ImportStage.Staged?>,
): Notice? {
    // The whole file is read into memory on the IO dispatcher so the caller's thread never blocks
    // on disk.
    val bytes = withContext(Dispatchers.IO) { file.readBytes() }
    // The paper list is fetched only after the bytes are read, so staging checks against the
    // library as it stands now.
    return when (val stage = DataArchive.stageImport(bytes, papers())) {
        ImportStage.NotAnArchive -> {
            // A rejected archive is still recorded as a failed import with zero nodes.
            Analytics.importCompleted(
                kind = Analytics.ImportKind.ARCHIVE,
                outcome = Analytics.ImportOutcome.FAILED,
                papers = 0,
            )
            Notice(Strings.get("export.import.bad"), isError = true)
        }

        // The archive parsed but names a paper absent from the library, so the user gets a
        // different message.
        ImportStage.PaperNotHere -> {
            // Distinct from "not an archive".
            Analytics.importCompleted(
                kind = Analytics.ImportKind.ARCHIVE,
                outcome = Analytics.ImportOutcome.FAILED,
                papers = 0,
            )
            Notice(Strings.get("settings.data.import.noPaper"), isError = true)
        }

        is ImportStage.Staged -> {
            // Holding the stage here is what lets the confirm step apply it later; null tells the
            // caller to ask.
            pending.value = stage
            null
        }
    }
}
