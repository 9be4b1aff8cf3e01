package com.bradania.desktop.ui

import com.bradania.zotero.zotero.ZoteroClient

// Maps a list index to the key of the document at that index.
private fun libraryPanelItemKey(
    keySelector: (ZoteroClient.RemoteDocument) -> Any,
    items: List<ZoteroClient.RemoteDocument>,
): (Int) -> Any = { i: Int -> keySelector(items[i]) }
