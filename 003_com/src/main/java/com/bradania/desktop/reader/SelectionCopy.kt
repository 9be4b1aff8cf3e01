/*
 * Copy actions for the reader. quotedSelection builds one QuotedPassage from the live text
 * selection or the selected annotation. The copy functions then place it on the system clipboard,
 * either plain, tagged with its pages, or with a citation through CopyWithCitation. Hint and
 * analytics calls record which variant was used.
 */
package com.bradania.desktop.reader

import com.bradania.desktop.cite.CopyWithCitation
import com.bradania.desktop.cite.QuotedPassage
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.mendeley.help.HintId
import com.bradania.mendeley.observability.Analytics
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/** What Copy, Copy with page and Send to note all work from: the live selection, or a click-selected mark. */
fun quotedSelection(state: ReaderState): QuotedPassage? {
    // A live selection wins over a click-selected mark for both text and pages. With neither,
    // nothing is quoted.
    val text = state.selection?.text ?: state.selectedAnnotation?.displayText ?: return null
    // A live selection always yields exactly one page.
    val pages = state.selection?.let { listOf(it.pageIndex) }
        ?: state.annotationPages(state.selectedAnnotation?.id ?: return null)
    return QuotedPassage(text = text, pages = pages, labels = state.pageLabels)
}

/** Copy or Copy with page; the bracket tag appears only when asked for. */
fun copySelection(state: ReaderState, withPage: Boolean, via: Analytics.Via = Analytics.Via.BUTTON) {
    val quoted = quotedSelection(state) ?: return
    // withPage is the passage's tagged form; the plain variant copies only the bare text.
    val out = if (withPage) quoted.withPage else quoted.text
    if (withPage) {
        HintCenter.featureUsed(HintId.COPY_WITH_PAGE)
    } else {
        // A plain copy offers the Copy with page hint, and using Copy with page marks that feature
        // as used instead.
        HintCenter.offer(HintId.COPY_WITH_PAGE)
    }
    // The null owner means no callback when another program later replaces the clipboard contents.
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(out), null)
    // Only Copy with page is counted in analytics.
    if (withPage) {
        Analytics.featureUsed(Analytics.Feature.COPY_WITH_PAGE, via, Analytics.Surface.PDF)
    }
}

/** Copy the selection with its formatted citation. Returns true if a passage was copied. */
fun copySelectionWithCitation(state: ReaderState, via: Analytics.Via = Analytics.Via.BUTTON): Boolean {
    // With nothing selected this returns false before copying, so callers can tell that the action
    // did nothing.
    val passage = quotedSelection(state) ?: return false
    CopyWithCitation.copy(passage, state.paper, state.handOff, via, Analytics.Surface.PDF)
    return true
}
