package com.bradania.desktop.ui

import com.bradania.mendeley.mendeley.MendeleyClient

// Maps a row index to the caller's key for the folder at that position.
class LibraryPanelItemKey(private val key: (MendeleyClient.RemoteFolder) -> Any, private val items: List<MendeleyClient.RemoteFolder>) :
    (Int) -> Any {
    /**
     * The index must be in range for items, or items[index] throws; the key is taken from the
     * folder at that row.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
