package com.bradania.desktop.reader

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.layout.LayoutCoordinates

// The DisposableEffect's onDispose action: forgets this page with the
// sticky drag and, when the page has a sentence side, with the sentence
// link.
class PdfPageDisposable(
    private val stickyDrag: StickyDrag,
    private val index: Int,
    private val pageCoordinates: Array<LayoutCoordinates?>,
    private val sentenceSide: DesktopSentenceLink.Side?,
    private val sentenceLink: DesktopSentenceLink?,
) : DisposableEffectResult {
    override fun dispose() {
        // Forgetting passes the same coordinates that were placed, which may be null if the page
        // never laid out.
        stickyDrag.forget(index, pageCoordinates[0])
        // Only pages that have a side were placed in the sentence link, so only those are
        // forgotten there.
        sentenceSide?.let { side ->
            sentenceLink?.forgetPage(side, index, pageCoordinates[0])
        }
    }
}
