package com.bradania.desktop.ui

import com.bradania.zotero.zotero.ZoteroClient

// Maps a list index to the content type of the document at that index.
private fun defaultContentTypeFactory(
    contentTypeSelector: (ZoteroClient.RemoteDocument) -> Any?,
    items: List<ZoteroClient.RemoteDocument>,
): (Int) -> Any? = { i: Int -> contentTypeSelector(items[i]) }
