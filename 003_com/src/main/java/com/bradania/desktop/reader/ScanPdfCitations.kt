package com.bradania.desktop.reader

// Scans page [index] of the open document for citations.
internal suspend fun scanPdfCitations(
    state: ReaderState,
    index: Int,
) {
    // Does nothing when no document is open.
    state.document?.let { open -> state.citations.scan(open, index) }
}
