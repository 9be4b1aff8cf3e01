package com.bradania.desktop.reader

import com.bradania.desktop.cite.CitationHoverState

// Hide the citation pop-up when citations aren't allowed, or on any scroll.
private fun dismissCiteHoverIfNeeded(
    citeAllowed: Boolean,
    state: ReaderState,
    citeHover: CitationHoverState,
) {
    // Either condition alone is enough to dismiss.
    if (!citeAllowed || state.listState.isScrollInProgress) {
        citeHover.dismiss()
    }
}
