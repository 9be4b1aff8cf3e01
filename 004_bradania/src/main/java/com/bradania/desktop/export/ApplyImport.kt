package com.bradania.desktop.export

import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.reader.ReaderState
import com.bradania.zotero.observability.Analytics

/**
 * The actual apply of a previewed package, run once the import has been
 * confirmed. Returns the notice reporting how many annotations were imported.
 */
internal suspend fun applyImport(
    paperExport: PaperExport,
    preview: PaperExport.ArchivePreview,
    state: ReaderState,
): HandOffNotice {
    val result = paperExport.applyArchive(preview)
    // The success event is recorded with a count of one package, whatever the number of
    // annotations.
    Analytics.importCompleted(Analytics.ImportKind.PACKAGE, Analytics.ImportOutcome.OK, 1)
    if (result.inkMerged) state.session.markInkChanged()
    // If the import added any annotation, note it on the session so it is synced.
    if (result.annotations > 0) state.session.noteArchiveImported()
    // The sync is forced so merged ink or annotations reach the server without waiting.
    state.sync()
    // Merged ink selects a different message; both take the annotation count.
    val key = if (result.inkMerged) "export.done.importInk" else "export.done.import"
    return HandOffNotice(Strings[key, result.annotations])
}
