package com.bradania.desktop.reader

internal class FigureSlotWidthSetter(
    private val state: ReaderState,
    private val paneWidth: Float,
) {
    /** Records this pane's width for the figure slots. */
    suspend operator fun invoke() {
        // The width is stored as given each time this runs.
        state.figureSlotPaneWidth = paneWidth
    }
}
