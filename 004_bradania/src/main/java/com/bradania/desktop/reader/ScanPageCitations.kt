package com.bradania.desktop.reader

/** Scans citation anchors for page [index], no-op while the document is not open. */
internal suspend fun scanPageCitations(state: ReaderState, index: Int) {
    // The document is read once into it, so the scan uses one consistent document even if it
    // changes meanwhile.
    state.document?.let { state.citations.scan(it, index) }
}
