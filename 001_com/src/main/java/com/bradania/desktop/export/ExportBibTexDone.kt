package com.bradania.desktop.export

import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.observability.Analytics

/**
 * Copy the paper as BibTeX to the clipboard.
 */
internal class ExportBibTexDone(private val export: PaperExport) {
    /** Composes the entry and returns the feedback, copying it. */
    suspend fun execute(): HandOffNotice {
        val cited = export.bibTeX()
        toClipboard(cited.text)
        Analytics.featureUsed(Analytics.Feature.COPY_BIBTEX, Analytics.Via.MENU, Analytics.Surface.PDF)
        // Runs after the copy and analytics, so the entry is already on the clipboard when the
        // folder is offered.
        offerNotesFolder()
        // An incomplete entry still gets copied; only the message changes to the basic variant.
        return HandOffNotice(
            Strings.get(if (cited.complete) "cite.done.bibtex" else "cite.done.bibtex.basic"),
        )
    }
}
