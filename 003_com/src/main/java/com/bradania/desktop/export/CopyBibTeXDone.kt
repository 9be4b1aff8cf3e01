package com.bradania.desktop.export

import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.observability.Analytics

/**
 * The BibTeX entry, copied to the clipboard; the notice says whether
 * the record was complete or only basic.
 */
internal suspend fun PaperExport.copyBibTeXDone(): HandOffNotice {
    // The complete flag picks the notice key; the clipboard text is the same either way.
    val cited = bibTeX()
    toClipboard(cited.text)
    Analytics.featureUsed(Analytics.Feature.COPY_BIBTEX, Analytics.Via.MENU, Analytics.Surface.PDF)
    // The notes folder is offered after copying, so the clipboard is already filled.
    offerNotesFolder()
    return HandOffNotice(
        Strings.get(if (cited.complete) "cite.done.bibtex" else "cite.done.bibtex.basic"),
    )
}
