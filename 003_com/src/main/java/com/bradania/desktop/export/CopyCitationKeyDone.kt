/*
 * Copies the citation key to the clipboard, logs the menu use and offers the notes folder before
 * returning the notice.
 */
package com.bradania.desktop.export

import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.observability.Analytics

/** The citation key, copied to the clipboard. */
internal suspend fun PaperExport.copyCitationKeyDone(): HandOffNotice {
    val cited = citationKey()
    toClipboard(cited.text)
    Analytics.featureUsed(Analytics.Feature.COPY_CITATION_KEY, Analytics.Via.MENU, Analytics.Surface.PDF)
    offerNotesFolder()
    // The notice quotes the copied key.
    return HandOffNotice(Strings.get("cite.done.key", cited.text))
}
