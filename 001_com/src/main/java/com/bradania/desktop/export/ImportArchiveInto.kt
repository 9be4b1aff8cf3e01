package com.bradania.desktop.export

import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.reader.ReaderState
import com.bradania.mendeley.observability.Analytics

/**
 * Applies a previewed archive to the paper open in [state] and reports it: the session is told
 * what came in and synced, and the notice says how many annotations were imported.
 */
internal suspend fun PaperExport.importArchive(preview: PaperExport.ArchivePreview, state: ReaderState): HandOffNotice {
    val result = applyArchive(preview)
    Analytics.importCompleted(Analytics.ImportKind.PACKAGE, Analytics.ImportOutcome.OK, 1)
    if (result.inkMerged) state.session.markInkChanged()
    if (result.annotations > 0) state.session.noteArchiveImported()
    state.sync()
    return HandOffNotice(
        Strings.get(if (result.inkMerged) "export.done.importInk" else "export.done.import", result.annotations),
    )
}
