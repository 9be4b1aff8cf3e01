package com.bradania.desktop.export

import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.observability.Analytics

/**
 * Copy the paper's citation key to the clipboard.
 */
internal class ExportCitationKeyDone(private val export: PaperExport) {
    /** Computes the key and returns the feedback, copying it. */
    suspend fun execute(): HandOffNotice {
        val cited = export.citationKey()
        toClipboard(cited.text)
        Analytics.featureUsed(
            Analytics.Feature.COPY_CITATION_KEY,
            Analytics.Via.MENU,
            Analytics.Surface.PDF,
        )
        // The folder offer follows the clipboard copy, matching the BibTeX action.
        offerNotesFolder()
        // The key itself is shown in the message so the user sees what was copied.
        return HandOffNotice(
            Strings.get("cite.done.key", cited.text),
        )
    }
}
