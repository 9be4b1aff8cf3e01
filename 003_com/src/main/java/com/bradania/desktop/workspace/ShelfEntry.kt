package com.bradania.desktop.workspace

/**
 * A document parked back on the shelf with its reading position.
 *
 * Keeping the [PaperView] of the closed pane lets reopening the document
 * restore where the reader was.
 */
data class ShelfEntry(
    val paper: OpenPaper,
    /** Viewport of the closed pane; null when it was never open in a pane. */
    val view: PaperView? = null,
    /** True when the page of [view] should be restored on placement. */
    val viewIsFresh: Boolean = false,
    /** Page count recorded with the entry. */
    val pageCount: Int = 0,
) {
    /**
     * Shortcut so shelf entries can be matched by document without reaching into paper; it always
     * mirrors the wrapped paper's documentId.
     */
    val documentId: String get() = paper.documentId

    /** The document placed in a pane, positioned at where it was left. */
    fun placement(openSerial: Long): OpenPaper = paper.copy(
        initialPage = view?.page?.takeIf { viewIsFresh },
        openSerial = openSerial,
        view = view,
    )
}
