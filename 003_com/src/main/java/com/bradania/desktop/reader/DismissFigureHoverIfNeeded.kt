package com.bradania.desktop.reader

// Hide the figure pop-up when the tool draws on the page, or on any scroll.
private fun dismissFigureHoverIfNeeded(
    state: ReaderState,
    figureHover: FigureHoverState,
) {
    // Dismisses whether the drawing tool or scrolling triggers it.
    if (state.tool.drawsOnPage || state.listState.isScrollInProgress) {
        figureHover.dismiss()
    }
}
