package com.bradania.desktop.reader

/** Předá šířku panelu stavu čtečky. */
internal fun ReaderState.applyFigureSlotPaneWidth(paneWidth: Float) {
    // Stored as given; no range or zero check happens here.
    figureSlotPaneWidth = paneWidth
}
