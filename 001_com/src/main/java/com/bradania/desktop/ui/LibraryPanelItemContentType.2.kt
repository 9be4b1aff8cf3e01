package com.bradania.desktop.ui

import com.bradania.mendeley.mendeley.MendeleyClient

class LibraryPanelItemContentType(
    private val contentType: (MendeleyClient.RemoteFolder) -> Any?,
    private val items: List<MendeleyClient.RemoteFolder>,
) : (Int) -> Any? {
    /**
     * Maps a row index to the caller's content type for that folder; null is passed through
     * unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
