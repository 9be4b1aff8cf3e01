package com.bradania.desktop.ui

import com.bradania.mendeley.mendeley.MendeleyClient

// Maps an item index to the content type of the document at that index.
private class LibraryPanelItemContentType(
    private val contentType: (MendeleyClient.RemoteDocument) -> Any?,
    private val items: List<MendeleyClient.RemoteDocument>,
) : (Int) -> Any? {
    /**
     * Maps a row index to the caller's content type for that folder; null is passed through
     * unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
