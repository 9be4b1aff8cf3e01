package com.bradania.desktop.ui

import com.bradania.mendeley.mendeley.MendeleyClient

// Maps an item index to the content type of the document at that index.
private class LibraryPanelItemContentType(
    private val contentType: (MendeleyClient.RemoteDocument) -> Any?,
    private val items: List<MendeleyClient.RemoteDocument>,
) : (Int) -> Any? {
    /**
     * The index must be valid for items; an out-of-range index throws rather than returning null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
